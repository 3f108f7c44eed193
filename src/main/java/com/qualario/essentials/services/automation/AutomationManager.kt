/*
 * Runs the automation engine for the life of the process. init follows DIYRepository's list: on
 * every change it works out which modules the enabled automations need (one per trigger or state
 * family), stops the modules no longer needed, starts the new ones, and hands every running module
 * the enabled automations. Following the list happens on the main thread; the first list is
 * applied before init returns, so an alarm or broadcast that started the process finds its module
 * running. Calling init again changes nothing that is already running; init with another
 * Application (a test host starting a new app in the same VM) starts from no modules, as a new
 * process would.
 */
package com.qualario.essentials.services.automation

import android.content.Context
import com.qualario.essentials.EssentialsApp
import com.qualario.essentials.domain.diy.Automation
import com.qualario.essentials.domain.diy.DIYRepository
import com.qualario.essentials.domain.diy.State
import com.qualario.essentials.domain.diy.Trigger
import com.qualario.essentials.services.automation.modules.AndroidAutoModule
import com.qualario.essentials.services.automation.modules.AutomationModule
import com.qualario.essentials.services.automation.modules.BatteryLevelModule
import com.qualario.essentials.services.automation.modules.BluetoothModule
import com.qualario.essentials.services.automation.modules.CalendarEventModule
import com.qualario.essentials.services.automation.modules.ChargerModule
import com.qualario.essentials.services.automation.modules.LocationModule
import com.qualario.essentials.services.automation.modules.NotificationModule
import com.qualario.essentials.services.automation.modules.ScheduleModule
import com.qualario.essentials.services.automation.modules.TimePeriodModule
import com.qualario.essentials.services.automation.modules.WifiModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object AutomationManager {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var following: Job? = null
    private var appContext: Context? = null

    /** Running modules by id; touched on the main thread only. */
    private val running = LinkedHashMap<String, AutomationModule>()

    fun init(context: Context) {
        val app = context.applicationContext
        if (app !== appContext) running.clear()
        appContext = app
        following?.cancel()
        following = scope.launch {
            DIYRepository.automations.collect {
                // A collector left by an earlier Application of this process (only tests create
                // more than one) stays idle until init cancels it.
                if (EssentialsApp.context === app) apply(app, it)
            }
        }
    }

    /** The running module [id], or null when no enabled automation needs it. */
    fun module(id: String): AutomationModule? = running[id]

    private fun apply(context: Context, automations: List<Automation>) {
        val enabled = automations.filter { it.isEnabled }
        val needed = enabled.mapNotNull { moduleIdFor(it) }.toSet()
        running.keys.filter { it !in needed }.forEach { id -> running.remove(id)?.stop(context) }
        for (id in needed) {
            running.getOrPut(id) { createModule(id).also { it.start(context) } }
        }
        running.values.forEach { it.updateAutomations(enabled) }
    }

    private fun moduleIdFor(automation: Automation): String? = when (automation.type) {
        Automation.Type.TRIGGER -> when (automation.trigger) {
            Trigger.AndroidAutoConnected, Trigger.AndroidAutoDisconnected -> AndroidAutoModule.ID
            is Trigger.NotificationReceived, Trigger.DndOn, Trigger.DndOff -> NotificationModule.ID
            is Trigger.Schedule -> ScheduleModule.ID
            is Trigger.WifiConnected, is Trigger.WifiDisconnected -> WifiModule.ID
            is Trigger.BluetoothConnected, is Trigger.BluetoothDisconnected -> BluetoothModule.ID
            Trigger.ChargerConnected -> ChargerModule.ID
            is Trigger.ArriveAtLocation, is Trigger.LeaveLocation -> LocationModule.ID
            null -> null
        }
        Automation.Type.STATE -> when (automation.state) {
            is State.TimePeriod -> TimePeriodModule.ID
            is State.BatteryLevel -> BatteryLevelModule.ID
            is State.CalendarEvent -> CalendarEventModule.ID
            null -> null
        }
        // APP automations follow the app in front (the accessibility service), the shortcut and
        // search bar types run when their shortcut, gesture or widget is used.
        else -> null
    }

    private fun createModule(id: String): AutomationModule = when (id) {
        AndroidAutoModule.ID -> AndroidAutoModule()
        NotificationModule.ID -> NotificationModule()
        ScheduleModule.ID -> ScheduleModule()
        WifiModule.ID -> WifiModule()
        BluetoothModule.ID -> BluetoothModule()
        ChargerModule.ID -> ChargerModule()
        LocationModule.ID -> LocationModule()
        TimePeriodModule.ID -> TimePeriodModule()
        BatteryLevelModule.ID -> BatteryLevelModule()
        CalendarEventModule.ID -> CalendarEventModule()
        else -> throw IllegalArgumentException("No automation module $id")
    }
}
