/*
 * Follows TimePeriod states: an automation is in while the clock is inside its period on one of its
 * days (a period that ends before it starts runs past midnight and belongs to the day it starts).
 * The module keeps one alarm, at the next start or end of any of its periods; when it goes off it
 * looks again, runs the entry or exit actions of the periods that began or ended, and sets the
 * next alarm.
 */
package com.qualario.essentials.services.automation.modules

import android.content.Context
import com.qualario.essentials.domain.diy.Automation
import com.qualario.essentials.domain.diy.State
import com.qualario.essentials.services.automation.AutomationAlarms
import com.qualario.essentials.services.automation.executors.CombinedActionExecutor
import java.util.Calendar

class TimePeriodModule : AutomationModule {
    override val id: String = ID

    private var appContext: Context? = null
    private val tracker = StateTracker()

    override fun start(context: Context) {
        appContext = context.applicationContext
    }

    override fun stop(context: Context) {
        AutomationAlarms.cancel(context, ID, ID)
        tracker.clear()
        appContext = null
    }

    override fun updateAutomations(automations: List<Automation>) {
        val context = appContext ?: return
        val now = System.currentTimeMillis()
        tracker.update(
            automations.filter { it.type == Automation.Type.STATE && it.state is State.TimePeriod }
        ) { inside(it, now) }
        arm(context, now)
    }

    /** The module's alarm went off: run what began or ended, then wait for the next boundary. */
    suspend fun onAlarm(context: Context) {
        val now = System.currentTimeMillis()
        val runs = tracker.transitions { inside(it, now) }
        arm(context, now)
        runs.forEach { CombinedActionExecutor.executeAll(context, it) }
    }

    private fun arm(context: Context, now: Long) {
        val boundaries = tracker.tracked.flatMap { automation ->
            val period = automation.state as State.TimePeriod
            listOf(
                nextTimeOfDay(period.startHour, period.startMinute, now),
                nextTimeOfDay(period.endHour, period.endMinute, now)
            )
        }
        val next = boundaries.minOrNull()
        if (next == null) {
            AutomationAlarms.cancel(context, ID, ID)
        } else {
            AutomationAlarms.set(context, ID, ID, next)
        }
    }

    private fun inside(automation: Automation, now: Long): Boolean {
        val period = automation.state as State.TimePeriod
        val calendar = Calendar.getInstance().apply { timeInMillis = now }
        val minute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
        val start = period.startHour * 60 + period.startMinute
        val end = period.endHour * 60 + period.endMinute
        val today = calendar.get(Calendar.DAY_OF_WEEK)
        val yesterday = if (today == Calendar.SUNDAY) Calendar.SATURDAY else today - 1
        fun onDay(day: Int) = period.days.isEmpty() || day in period.days
        return if (start <= end) {
            onDay(today) && minute >= start && minute < end
        } else {
            (onDay(today) && minute >= start) || (onDay(yesterday) && minute < end)
        }
    }

    /** The first time after [now] that the clock shows [hour]:[minute]. */
    private fun nextTimeOfDay(hour: Int, minute: Int, now: Long): Long {
        val candidate = Calendar.getInstance().apply {
            timeInMillis = now
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        if (candidate.timeInMillis <= now) candidate.add(Calendar.DAY_OF_MONTH, 1)
        return candidate.timeInMillis
    }

    companion object {
        const val ID = "time_period_module"
    }
}
