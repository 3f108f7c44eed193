/*
 * Puts a saved set of calendar IDs back as the current selection.
 */
package com.qualario.essentials.viewmodels

internal suspend fun MainViewModel.restoreSelectedCalendars(savedSelected: Set<String>) {
    selectedCalendarIds.value = savedSelected
}
