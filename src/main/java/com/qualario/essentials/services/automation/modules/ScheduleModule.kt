/*
 * Runs Schedule-triggered automations at their time. Each schedule gets its own alarm at its next
 * occurrence (the next day in its day set, or the next day at all when the set is empty); when the
 * alarm goes off the module sets the following occurrence, then runs the automation's actions.
 * Schedules removed or disabled lose their alarm; stop cancels every alarm.
 */
package com.qualario.essentials.services.automation.modules

import android.content.Context
import android.content.Intent
import com.qualario.essentials.domain.diy.Automation
import com.qualario.essentials.domain.diy.Trigger
import com.qualario.essentials.services.automation.AutomationAlarms
import com.qualario.essentials.services.automation.executors.CombinedActionExecutor
import com.qualario.essentials.services.automation.receivers.AutomationAlarmReceiver
import java.util.Calendar

class ScheduleModule : AutomationModule {
    override val id: String = ID

    private var appContext: Context? = null

    /** The scheduled automations by id; replaced whole, read from the alarm's thread. */
    @Volatile
    private var schedules: Map<String, Automation> = emptyMap()

    override fun start(context: Context) {
        appContext = context.applicationContext
    }

    override fun stop(context: Context) {
        schedules.keys.forEach { AutomationAlarms.cancel(context, ID, it) }
        schedules = emptyMap()
        appContext = null
    }

    override fun updateAutomations(automations: List<Automation>) {
        val context = appContext ?: return
        val next = automations
            .filter { it.type == Automation.Type.TRIGGER && it.trigger is Trigger.Schedule }
            .associateBy { it.id }
        (schedules.keys - next.keys).forEach { AutomationAlarms.cancel(context, ID, it) }
        schedules = next
        next.values.forEach { arm(context, it) }
    }

    /** The alarm of one schedule went off: set its next occurrence and run its actions. */
    suspend fun onAlarm(context: Context, intent: Intent) {
        val automation = schedules[intent.getStringExtra(AutomationAlarmReceiver.EXTRA_AUTOMATION_ID)] ?: return
        arm(context, automation)
        CombinedActionExecutor.executeAll(context, automation.actionList)
    }

    private fun arm(context: Context, automation: Automation) {
        val schedule = automation.trigger as Trigger.Schedule
        AutomationAlarms.set(context, ID, automation.id, nextOccurrence(schedule, System.currentTimeMillis()))
    }

    /** The first time after [now] at the schedule's hour and minute on one of its days. */
    private fun nextOccurrence(schedule: Trigger.Schedule, now: Long): Long {
        val candidate = Calendar.getInstance().apply {
            timeInMillis = now
            set(Calendar.HOUR_OF_DAY, schedule.hour)
            set(Calendar.MINUTE, schedule.minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        repeat(8) {
            if (candidate.timeInMillis > now &&
                (schedule.days.isEmpty() || candidate.get(Calendar.DAY_OF_WEEK) in schedule.days)
            ) {
                return candidate.timeInMillis
            }
            candidate.add(Calendar.DAY_OF_MONTH, 1)
        }
        throw IllegalArgumentException("Schedule days outside SUNDAY..SATURDAY: ${schedule.days}")
    }

    companion object {
        const val ID = "schedule_module"
    }
}
