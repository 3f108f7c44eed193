/*
 * Orders NotificationApp values by app name case-insensitively, so "Bluetooth" and "bluetooth"
 * compare as equal.
 */
package com.qualario.essentials.viewmodels

import com.qualario.essentials.domain.model.NotificationApp

class NotificationAppNameComparator : Comparator<NotificationApp> {
    override fun compare(a: NotificationApp, b: NotificationApp): Int =
        compareValues(a.appName.lowercase(), b.appName.lowercase())
}
