/*
 * Sorts hub entries newest first by comparing b's timestamp with a's. Equal timestamps compare as
 * zero.
 */
package com.qualario.essentials.island.plugins.notifications

import java.util.Comparator

import kotlin.comparisons.compareValues

class HubEntryTimestampDescending : Comparator<NotificationsPlugin.HubEntry> {
    override fun compare(a: NotificationsPlugin.HubEntry, b: NotificationsPlugin.HubEntry): Int =
        compareValues(b.timestamp, a.timestamp)
}
