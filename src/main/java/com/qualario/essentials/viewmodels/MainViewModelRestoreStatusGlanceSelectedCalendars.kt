/*
 * Puts a saved set of calendar IDs back as the status glance selection.
 */
package com.qualario.essentials.viewmodels

internal suspend fun MainViewModel.restoreStatusGlanceSelectedCalendars(savedSelected: Set<String>) {
    statusGlanceSelectedCalendarIds.value = savedSelected
}
