/*
 * Reads upcoming event instances from the Android calendar provider and turns time gaps into short
 * countdown labels. Both query methods check READ_CALENDAR, query Instances over a begin/end
 * millisecond range sorted by start time, and skip rows from unselected calendars, declined rows,
 * untitled rows and, unless requested, all-day rows. queryNextUpcomingEvent returns the first row
 * starting inside the chosen window. queryBriefEvents gathers still-running or upcoming rows up to
 * the end of tomorrow. A missing permission, a failed query or a cursor error yields null or an
 * empty list instead of throwing.
 */
package com.qualario.essentials.utils

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.provider.CalendarContract
import androidx.core.content.ContextCompat
import com.qualario.essentials.R
import java.util.Calendar

object CalendarEventUtil {

    /**
     * Rounds the gap down to whole minutes, and past times clamp to zero, so anything under one
     * minute still reads "1m". Example: 125 minutes gives hours 2 with remainder 5, so "2h 5m".
     * 1500 minutes gives hours 25, days 1 and remaining hours 1, so "1d 1h".
     */
    fun formatRelativeTime(context: Context, eventTimeMillis: Long, now: Long): String {
        val diffMins = ((eventTimeMillis - now).coerceAtLeast(0) / 60000L).toInt()
        val hours = diffMins / 60
        val days = hours / 24
        val str = when {
            diffMins < 1 -> "1m"
            diffMins < 60 -> "${diffMins}m"
            hours < 24 -> {
                val remainingMins = diffMins % 60
                if (remainingMins > 0) "${hours}h ${remainingMins}m" else "${hours}h"
            }
            else -> {
                val remainingHours = hours % 24
                if (remainingHours > 0) "${days}d ${remainingHours}h" else "${days}d"
            }
        }
        // The label is inserted into a string resource, so the surrounding wording comes from the
        // app's localized resources.
        return context.getString(com.qualario.essentials.R.string.status_glance_calendar_event_in_time, str)
    }

    /**
     * Uses the same minute arithmetic as formatRelativeTime, with no string resource, but keeps
     * minutes only below two hours and drops hours from day values. Example: 90 minutes gives "1h
     * 30m", 150 minutes gives "2h", and 3000 minutes gives hours 50 and so "2d".
     */
    fun formatRelativeTimeCompact(eventTimeMillis: Long, now: Long): String {
        val diffMins = ((eventTimeMillis - now).coerceAtLeast(0) / 60000L).toInt()
        val hours = diffMins / 60
        val days = hours / 24
        return when {
            diffMins < 1 -> "1m"
            diffMins < 60 -> "${diffMins}m"
            hours < 2 -> {
                val remainingMins = diffMins % 60
                if (remainingMins > 0) "${hours}h ${remainingMins}m" else "${hours}h"
            }
            hours < 24 -> "${hours}h"
            else -> "${days}d"
        }
    }

    /**
     * Returns the earliest qualifying instance whose start lies between now and the timeframe's
     * horizon. It returns null when permission is missing, the query fails or no row qualifies. An
     * empty selectedCalendarIds accepts every calendar.
     */
    fun queryNextUpcomingEvent(
        context: Context,
        timeframe: String,
        selectedCalendarIds: Set<Long>,
        showAllDay: Boolean = false
    ): UpcomingCalendarEvent? {
        val hasPermission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.READ_CALENDAR
        ) == PackageManager.PERMISSION_GRANTED

        if (!hasPermission) return null

        val now = System.currentTimeMillis()
        // Fixed windows add their length to now; "next" looks 30 days ahead.
        val horizonMillis = when (timeframe) {
            "next" -> now + (30L * 24 * 60 * 60 * 1000)
            "15m" -> now + (15L * 60 * 1000)
            "30m" -> now + (30L * 60 * 1000)
            "1h" -> now + (60L * 60 * 1000)
            "2h" -> now + (2 * 60L * 60 * 1000)
            "6h" -> now + (6 * 60L * 60 * 1000)
            "24h" -> now + (24L * 60 * 60 * 1000)
            else -> {
                // Any other timeframe runs until the end of today
                val calendar = Calendar.getInstance()
                // Moves today's clock to 23:59:59.999 in the default time zone, so an unrecognised
                // timeframe used late in the evening leaves only a short window.
                calendar.set(Calendar.HOUR_OF_DAY, 23)
                calendar.set(Calendar.MINUTE, 59)
                calendar.set(Calendar.SECOND, 59)
                calendar.set(Calendar.MILLISECOND, 999)
                calendar.timeInMillis
            }
        }

        val builder: Uri.Builder = CalendarContract.Instances.CONTENT_URI.buildUpon()
        // Instances are addressed with a begin and an end time appended as path segments, and the
        // provider expands recurring events into one row per occurrence in that span.
        ContentUris.appendId(builder, now)
        ContentUris.appendId(builder, horizonMillis)

        val projection = arrayOf(
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.ALL_DAY,
            CalendarContract.Instances.SELF_ATTENDEE_STATUS,
            CalendarContract.Instances.CALENDAR_ID,
            CalendarContract.Instances.EVENT_LOCATION,
            CalendarContract.Instances.CALENDAR_DISPLAY_NAME,
            CalendarContract.Instances.DISPLAY_COLOR,
            CalendarContract.Instances.DESCRIPTION
        )

        // A thrown exception and a null cursor both end the call with null before any row is read.
        val cursor = try {
            context.contentResolver.query(
                builder.build(),
                projection,
                null,
                null,
                "${CalendarContract.Instances.BEGIN} ASC"
            )
        } catch (e: Exception) {
            return null
        } ?: return null

        try {
            // use closes the cursor on every exit, including the early return of the first match.
            cursor.use { c ->
                val colTitle = c.getColumnIndex(CalendarContract.Instances.TITLE)
                val colBegin = c.getColumnIndex(CalendarContract.Instances.BEGIN)
                val colStatus = c.getColumnIndex(CalendarContract.Instances.SELF_ATTENDEE_STATUS)
                val colCalId = c.getColumnIndex(CalendarContract.Instances.CALENDAR_ID)
                val colLocation = c.getColumnIndex(CalendarContract.Instances.EVENT_LOCATION)
                val colAllDay = c.getColumnIndex(CalendarContract.Instances.ALL_DAY)
                val colEnd = c.getColumnIndex(CalendarContract.Instances.END)
                val colCalName = c.getColumnIndex(CalendarContract.Instances.CALENDAR_DISPLAY_NAME)
                val colDisplayColor = c.getColumnIndex(CalendarContract.Instances.DISPLAY_COLOR)
                val colEventId = c.getColumnIndex(CalendarContract.Instances.EVENT_ID)
                val colDescription = c.getColumnIndex(CalendarContract.Instances.DESCRIPTION)

                // Yields null for a column the cursor lacks or for a blank value, and otherwise
                // returns the trimmed text.
                fun readStr(col: Int): String? = if (col != -1) c.getString(col)?.trim()?.takeIf { it.isNotBlank() } else null

                // Rows come sorted by BEGIN ascending, so the first row that passes every filter
                // is the earliest one, and it is returned at once.
                while (c.moveToNext()) {
                    val calendarId = c.getLong(colCalId)
                    if (selectedCalendarIds.isEmpty() || selectedCalendarIds.contains(calendarId)) {
                        val status = if (colStatus != -1) c.getInt(colStatus) else -1
                        // Skip if declined
                        if (status == 2) continue

                        val isAllDay = if (colAllDay != -1) c.getInt(colAllDay) != 0 else false
                        if (!showAllDay && isAllDay) continue

                        val title = c.getString(colTitle) ?: continue
                        if (title.isNullOrBlank()) continue

                        val begin = c.getLong(colBegin)
                        // Rows that started before now are skipped here, so an event already in
                        // progress is never returned.
                        if (begin >= now && begin <= horizonMillis) {
                            val loc = if (colLocation != -1) {
                                c.getString(colLocation)?.trim()?.takeIf { it.isNotBlank() }
                            } else null

                            // DISPLAY_COLOR is checked for SQL null so that a missing colour stays
                            // null instead of reading as 0.
                            val displayColor = if (colDisplayColor != -1 && !c.isNull(colDisplayColor)) {
                                c.getInt(colDisplayColor)
                            } else null

                            return UpcomingCalendarEvent(
                                title = title.trim(),
                                startTimeMillis = begin,
                                location = loc,
                                eventId = c.getLong(colEventId),
                                endTimeMillis = c.getLong(colEnd),
                                allDay = isAllDay,
                                calendarName = readStr(colCalName),
                                calendarColor = displayColor,
                                description = readStr(colDescription),
                                calendarId = calendarId
                            )
                        }
                    }
                }
            }
        } catch (e: Exception) {
            return null
        }
        return null
    }

    /**
     * Collects events that are running now or start by the end of tomorrow, in start order, and
     * returns at most limit of them. Any failure gives an empty list.
     */
    fun queryBriefEvents(
        context: Context,
        selectedCalendarIds: Set<Long>,
        showAllDay: Boolean,
        limit: Int = 1
    ): List<UpcomingCalendarEvent> {
        val hasPermission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.READ_CALENDAR
        ) == PackageManager.PERMISSION_GRANTED

        if (!hasPermission) return emptyList()

        val now = System.currentTimeMillis()
        val oneDayMillis = 24L * 60 * 60 * 1000
        // Starting the range a day back lets instances that began earlier but are still running
        // appear. The end-time check below drops the ones that have finished.
        val beginMin = now - oneDayMillis

        // Fetch instances up to the end of tomorrow
        val tomorrowEnd = Calendar.getInstance().apply {
            // Moves to tomorrow first and then sets 23:59:59.999, so the range ends at the last
            // millisecond of tomorrow in local time.
            add(Calendar.DAY_OF_YEAR, 1)
            set(Calendar.HOUR_OF_DAY, 23)
            set(Calendar.MINUTE, 59)
            set(Calendar.SECOND, 59)
            set(Calendar.MILLISECOND, 999)
        }.timeInMillis
        val beginMax = tomorrowEnd

        val builder: Uri.Builder = CalendarContract.Instances.CONTENT_URI.buildUpon()
        ContentUris.appendId(builder, beginMin)
        ContentUris.appendId(builder, beginMax)

        val projection = arrayOf(
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.ALL_DAY,
            CalendarContract.Instances.SELF_ATTENDEE_STATUS,
            CalendarContract.Instances.CALENDAR_ID,
            CalendarContract.Instances.EVENT_LOCATION,
            CalendarContract.Instances.DISPLAY_COLOR
        )

        // Every qualifying row is gathered here before the final start-time filter and take(limit)
        // trim the list, so limit does not stop reading the cursor early.
        val results = mutableListOf<UpcomingCalendarEvent>()
        val cursor = try {
            context.contentResolver.query(
                builder.build(),
                projection,
                null,
                null,
                "${CalendarContract.Instances.BEGIN} ASC"
            )
        } catch (e: Exception) {
            return emptyList()
        } ?: return emptyList()

        try {
            cursor.use { c ->
                while (c.moveToNext()) {
                    // Columns are read by position, so these indexes must follow the projection
                    // order: 0 event id, 1 title, 2 begin, 3 end, 4 all day, 5 attendee status, 6
                    // calendar id, 7 location, 8 display colour.
                    val calendarId = c.getLong(6)
                    if (selectedCalendarIds.isNotEmpty() && !selectedCalendarIds.contains(calendarId)) {
                        continue
                    }

                    val status = c.getInt(5)
                    if (status == 2) continue // Skip declined

                    val allDay = c.getInt(4) != 0
                    if (!showAllDay && allDay) continue

                    val endTimeMillis = c.getLong(3)
                    // An instance that ends exactly at now counts as finished.
                    if (endTimeMillis <= now) continue

                    val title = c.getString(1)?.trim()?.takeIf { it.isNotBlank() } ?: continue
                    val startTimeMillis = c.getLong(2)
                    val loc = c.getString(7)?.trim()?.takeIf { it.isNotBlank() }

                    results.add(
                        UpcomingCalendarEvent(
                            title = title,
                            startTimeMillis = startTimeMillis,
                            location = loc,
                            eventId = c.getLong(0),
                            endTimeMillis = endTimeMillis,
                            allDay = allDay,
                            calendarColor = if (c.isNull(8)) null else c.getInt(8),
                            calendarId = c.getLong(6)
                        )
                    )
                }
            }
        } catch (e: Exception) {
            return emptyList()
        }

        // Return only events starting by the end of tomorrow
        return results.filter { it.startTimeMillis <= tomorrowEnd }.take(limit)
    }
}
