/*
 * Replaces the status glance calendar list, clearing first so no stale entries stay beside the new
 * ones.
 */
package com.qualario.essentials.viewmodels

internal suspend fun MainViewModel.replaceStatusGlanceAvailableCalendars(calendars: List<MainViewModel.CalendarAccount>) {
    statusGlanceAvailableCalendars.clear()
    statusGlanceAvailableCalendars.addAll(calendars)
}
