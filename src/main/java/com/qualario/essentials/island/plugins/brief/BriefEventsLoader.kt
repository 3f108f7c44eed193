/*
 * Loads upcoming calendar events for the brief by delegating to CalendarEventUtil with the
 * selected calendar IDs and all-day flag.
 */
package com.qualario.essentials.island.plugins.brief

import android.content.Context

import com.qualario.essentials.utils.CalendarEventUtil
import com.qualario.essentials.utils.UpcomingCalendarEvent

internal fun loadBriefEvents(
    context: Context,
    calendarIds: Set<Long>,
    showAllDay: Boolean,
): List<UpcomingCalendarEvent> =
    CalendarEventUtil.queryBriefEvents(context, calendarIds, showAllDay)
