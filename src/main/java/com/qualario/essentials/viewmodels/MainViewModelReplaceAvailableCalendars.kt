/*
 * Swaps in a new calendar list by clearing it, then adding every entry.
 */
package com.qualario.essentials.viewmodels

internal suspend fun MainViewModel.replaceAvailableCalendars(calendars: List<MainViewModel.CalendarAccount>) {
    availableCalendars.clear()
    availableCalendars.addAll(calendars)
}
