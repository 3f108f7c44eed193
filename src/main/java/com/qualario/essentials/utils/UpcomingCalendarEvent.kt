/*
 * Value holder for one calendar event: title, start time and location are required, while the
 * other fields default to -1, 0, false or null.
 */
package com.qualario.essentials.utils

data class UpcomingCalendarEvent(
    val title: String,
    val startTimeMillis: Long,
    val location: String?,
    val eventId: Long = -1L,
    val endTimeMillis: Long = 0L,
    val allDay: Boolean = false,
    val calendarName: String? = null,
    val calendarColor: Int? = null,
    val description: String? = null,
    val calendarId: Long = -1L
)
