/*
 * Follows CalendarEvent states: an automation is in while an event of one of its calendars (of
 * any calendar when it names none) is going on. The module reads the calendar provider's
 * instances around now, looks again whenever the calendars change, and keeps one alarm at the
 * next start or end of an event in the coming week; each look runs the entry or exit actions of
 * the automations whose state changed. Without the calendar permission no event is seen.
 */
package com.qualario.essentials.services.automation.modules

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.CalendarContract
import com.qualario.essentials.domain.diy.Automation
import com.qualario.essentials.domain.diy.State
import com.qualario.essentials.domain.model.AppPermission
import com.qualario.essentials.services.automation.AutomationAlarms
import com.qualario.essentials.services.automation.executors.CombinedActionExecutor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

class CalendarEventModule : AutomationModule {
    override val id: String = ID

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var appContext: Context? = null
    private val tracker = StateTracker()

    /** One event occurrence: its calendar and its start and end times. */
    private data class Occurrence(val calendarId: Long, val begin: Long, val end: Long)

    private val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) {
            val context = appContext ?: return
            scope.launch { onAlarm(context) }
        }
    }

    override fun start(context: Context) {
        appContext = context.applicationContext
        context.contentResolver.registerContentObserver(CalendarContract.CONTENT_URI, true, observer)
    }

    override fun stop(context: Context) {
        context.contentResolver.unregisterContentObserver(observer)
        AutomationAlarms.cancel(context, ID, ID)
        scope.coroutineContext.cancelChildren()
        tracker.clear()
        appContext = null
    }

    override fun updateAutomations(automations: List<Automation>) {
        val context = appContext ?: return
        val now = System.currentTimeMillis()
        val occurrences = occurrences(context, now)
        tracker.update(
            automations.filter { it.type == Automation.Type.STATE && it.state is State.CalendarEvent }
        ) { during(it, occurrences, now) }
        arm(context, occurrences, now)
    }

    /** Looks again (alarm or calendar change): runs what began or ended, sets the next alarm. */
    suspend fun onAlarm(context: Context) {
        val now = System.currentTimeMillis()
        val occurrences = occurrences(context, now)
        val runs = tracker.transitions { during(it, occurrences, now) }
        arm(context, occurrences, now)
        runs.forEach { CombinedActionExecutor.executeAll(context, it) }
    }

    private fun during(automation: Automation, occurrences: List<Occurrence>, now: Long): Boolean {
        val calendars = (automation.state as State.CalendarEvent).calendarIds
        return occurrences.any {
            (calendars.isEmpty() || it.calendarId in calendars) && it.begin <= now && now < it.end
        }
    }

    private fun arm(context: Context, occurrences: List<Occurrence>, now: Long) {
        val calendars = tracker.tracked.map { (it.state as State.CalendarEvent).calendarIds }
        val next = occurrences
            .filter { occurrence -> calendars.any { it.isEmpty() || occurrence.calendarId in it } }
            .flatMap { listOf(it.begin, it.end) }
            .filter { it > now }
            .minOrNull()
        if (calendars.isEmpty()) {
            AutomationAlarms.cancel(context, ID, ID)
        } else {
            AutomationAlarms.set(context, ID, ID, next ?: (now + WEEK_MS))
        }
    }

    /** The event occurrences from now to a week ahead (and those going on now). */
    private fun occurrences(context: Context, now: Long): List<Occurrence> {
        if (!AppPermission.READ_CALENDAR.isGranted(context)) return emptyList()
        val projection = arrayOf(
            CalendarContract.Instances.CALENDAR_ID,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END
        )
        val cursor = CalendarContract.Instances.query(context.contentResolver, projection, now, now + WEEK_MS)
            ?: return emptyList()
        return cursor.use {
            buildList {
                while (it.moveToNext()) add(Occurrence(it.getLong(0), it.getLong(1), it.getLong(2)))
            }
        }
    }

    companion object {
        const val ID = "calendar_event_module"
        private const val WEEK_MS = 7L * 24 * 60 * 60 * 1000
    }
}
