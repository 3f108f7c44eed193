/*
 * The island's calendar item: the next event of the chosen calendars that starts within the hour
 * (read from the calendar provider with the calendar permission), shown as its glyph and
 * countdown, a line with its title, and the event card whose View opens the event in the calendar
 * app. A newly found event peeks once; the countdown is read again every minute.
 */
package com.qualario.essentials.island.plugins.calendar

import android.content.ContentUris
import android.content.Intent
import android.provider.CalendarContract
import androidx.compose.ui.unit.dp
import com.qualario.essentials.island.model.CompactCell
import com.qualario.essentials.island.model.ExpandedContent
import com.qualario.essentials.island.model.IslandItem
import com.qualario.essentials.island.model.LineContent
import com.qualario.essentials.island.model.PluginRequest
import com.qualario.essentials.island.plugins.BaseIslandPlugin
import com.qualario.essentials.island.ui.components.RollingText
import com.qualario.essentials.island.ui.components.islandAccent
import com.qualario.essentials.utils.CalendarEventUtil
import com.qualario.essentials.utils.UpcomingCalendarEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CalendarPlugin : BaseIslandPlugin() {

    override val id = KEY
    override val settingKeys = setOf(
        "status_glance_calendar_selected_calendars", "status_glance_calendar_show_all_day", "island_show_glow"
    )

    private var event: UpcomingCalendarEvent? = null
    /** The event that peeked last, so each event peeks once. */
    private var announcedId: Long? = null

    private val poll = object : Runnable {
        override fun run() {
            val c = ctx ?: return
            refresh()
            c.mainHandler.postDelayed(this, POLL_MS)
        }
    }

    override fun onStart() {
        ctx?.mainHandler?.postDelayed(poll, POLL_MS)
    }

    override fun onStop() {
        ctx?.mainHandler?.removeCallbacks(poll)
        event = null
        announcedId = null
    }

    override fun refresh() {
        val c = ctx ?: return
        val ids = settings.getStatusGlanceCalendarSelectedCalendars().mapNotNull { it.toLongOrNull() }.toSet()
        val allDay = settings.isStatusGlanceCalendarShowAllDayEnabled()
        c.scope.launch {
            val next = withContext(Dispatchers.IO) {
                CalendarEventUtil.queryNextUpcomingEvent(c.service, TIMEFRAME, ids, allDay)
            }
            if (ctx == null) return@launch
            event = next
            render()
            if (next != null && next.eventId != announcedId) {
                announcedId = next.eventId
                c.request(PluginRequest.Peek(KEY, settings.islandPeekDurationMs))
            }
        }
    }

    private fun render() {
        val e = event ?: return publish(null)
        val now = System.currentTimeMillis()
        val countdown = CalendarEventUtil.formatRelativeTimeCompact(e.startTimeMillis, now)
        val relative = CalendarEventUtil.formatRelativeTime(context, e.startTimeMillis, now)
        val glow = settings.isIslandShowGlowEnabled()
        publish(
            IslandItem(
                key = KEY,
                priority = 50,
                compact = listOf(
                    CompactCell("calendar.glyph") { CalendarGlyph(null, 18.dp, islandAccent()) },
                    CompactCell("calendar.countdown") { RollingText(countdown) }
                ),
                line = LineContent(
                    icon = { CalendarGlyph(null, 20.dp, islandAccent()) },
                    start = e.title,
                    end = relative
                ),
                expanded = ExpandedContent { scope ->
                    CalendarExpanded(
                        event = e,
                        relative = relative,
                        countdown = countdown,
                        showGlow = glow,
                        onView = { view(e); scope.collapse() },
                        scope = scope,
                    )
                },
                onOpen = { view(e) }
            )
        )
    }

    /** Opens the event in the calendar app; true when an app took it. */
    private fun view(e: UpcomingCalendarEvent): Boolean = try {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, e.eventId))
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, e.startTimeMillis)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, e.endTimeMillis)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        true
    } catch (_: Exception) {
        false
    }

    companion object {
        const val KEY = "calendar"
        /** How far ahead an event counts as upcoming (a CalendarEventUtil timeframe). */
        private const val TIMEFRAME = "1h"
        private const val POLL_MS = 60_000L
    }
}
