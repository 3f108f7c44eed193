/*
 * Orders alerts newest first. The arguments to compareValues are swapped, so a timestamp of 200
 * sorts ahead of one of 100.
 */
package com.qualario.essentials.island.plugins.notifications

import com.qualario.essentials.domain.model.ActiveNotificationAlert

import java.util.Comparator

import kotlin.comparisons.compareValues

class HubAlertTimestampDescending : Comparator<ActiveNotificationAlert> {
    override fun compare(a: ActiveNotificationAlert, b: ActiveNotificationAlert): Int =
        compareValues(b.timestamp, a.timestamp)
}
