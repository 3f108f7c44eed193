/*
 * Sets and cancels the wake-up alarms of the time-based automation modules. Each alarm is a
 * broadcast to AutomationAlarmReceiver naming its module and a key (an automation id, or the
 * module's own name when it keeps one alarm); setting an alarm with the same module and key
 * replaces the earlier one. Alarms are exact when the app may set exact alarms, otherwise the
 * system may delay them a little; both go off in Doze.
 */
package com.qualario.essentials.services.automation

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.qualario.essentials.services.automation.receivers.AutomationAlarmReceiver

object AutomationAlarms {

    /** Wakes [module] at [atMillis] (wall-clock time), with [key] as the automation id extra. */
    fun set(context: Context, module: String, key: String, atMillis: Long) {
        val alarmManager = context.getSystemService(AlarmManager::class.java)!!
        val operation = operation(context, module, key)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, operation)
        } else {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, operation)
        }
    }

    fun cancel(context: Context, module: String, key: String) {
        context.getSystemService(AlarmManager::class.java)!!.cancel(operation(context, module, key))
    }

    private fun operation(context: Context, module: String, key: String): PendingIntent {
        // The data URI makes each module and key a distinct PendingIntent.
        val intent = Intent(context, AutomationAlarmReceiver::class.java)
            .setAction(AutomationAlarmReceiver.ACTION_ALARM)
            .setData(Uri.fromParts("automation", "$module/$key", null))
            .putExtra(AutomationAlarmReceiver.EXTRA_MODULE, module)
            .putExtra(AutomationAlarmReceiver.EXTRA_AUTOMATION_ID, key)
        return PendingIntent.getBroadcast(
            context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }
}
