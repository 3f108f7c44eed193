/*
 * Receives the alarms that the time-based automation modules set (schedules, time periods,
 * calendar events) and hands each to the running module it names. The work runs off the main
 * thread while the broadcast is kept alive (goAsync). An alarm whose module no longer runs (its
 * automations were deleted or disabled) does nothing. It also hears the boot broadcast, which
 * names no module: alarms and geofences don't outlive a reboot, and starting the process is what
 * sets them again (EssentialsApp starts the automation engine).
 */
package com.qualario.essentials.services.automation.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.qualario.essentials.services.automation.AutomationManager
import com.qualario.essentials.services.automation.modules.CalendarEventModule
import com.qualario.essentials.services.automation.modules.ScheduleModule
import com.qualario.essentials.services.automation.modules.TimePeriodModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AutomationAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val module = AutomationManager.module(intent.getStringExtra(EXTRA_MODULE) ?: return) ?: return
        val appContext = context.applicationContext
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                when (module) {
                    is ScheduleModule -> module.onAlarm(appContext, intent)
                    is TimePeriodModule -> module.onAlarm(appContext)
                    is CalendarEventModule -> module.onAlarm(appContext)
                }
            } finally {
                pending.finish()
            }
        }
    }

    companion object {
        const val ACTION_ALARM = "com.qualario.essentials.action.AUTOMATION_ALARM"

        /** The id of the module the alarm belongs to. */
        const val EXTRA_MODULE = "module"

        /** The automation the alarm is for, when the module sets one alarm per automation. */
        const val EXTRA_AUTOMATION_ID = "automation_id"
    }
}
