/*
 * Defines the brief's pages: a fixed overview and player, plus one page per calendar event or
 * remote card key.
 */
package com.qualario.essentials.island.plugins.brief

import com.qualario.essentials.utils.UpcomingCalendarEvent

/** The pages of the brief. */
sealed interface BriefPage {
    data object Overview : BriefPage
    data object Player : BriefPage
    data class Event(val event: UpcomingCalendarEvent) : BriefPage
    data class Remote(val cardKey: String) : BriefPage
}
