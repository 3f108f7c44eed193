/*
 * Turns posted notifications and Do-Not-Disturb transitions into automation runs. While started,
 * it hears alerts from NotificationListener and interruption-filter broadcasts, and both paths
 * pass a trigger predicate to run. run executes the action list of every matching TRIGGER
 * automation on an IO coroutine. start must come first, since it stores the application context
 * and the initial DND state; stop unhooks both sources and cancels pending runs.
 */
package com.qualario.essentials.services.automation.modules

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.qualario.essentials.domain.diy.Automation
import com.qualario.essentials.domain.diy.Trigger
import com.qualario.essentials.domain.model.ActiveNotificationAlert
import com.qualario.essentials.services.NotificationListener
import com.qualario.essentials.services.automation.executors.CombinedActionExecutor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * Fires `NotificationReceived` triggers and Do-Not-Disturb on/off transitions. Notification
 * capture is delegated to `NotificationListener`, which this module hooks as a listener while
 * running.
 */
class NotificationModule : AutomationModule {

    override val id: String = "notification_module"

    private var appContext: Context? = null

    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Volatile because updateAutomations may replace the list while coroutines in run read it;
     * each run uses whichever list reference it reads.
     */
    @Volatile
    private var automations: List<Automation> = emptyList()

    /**
     * Seeded in start so a broadcast fires only on a real change: if DND is off at start and a
     * priority-only filter arrives, DndOn fires once.
     */
    private var dndOn: Boolean = false

    private val alertListener = object : NotificationListener.NotificationAlertListener {
        override fun onNotificationAlertPosted(alert: ActiveNotificationAlert) {
            // Null before start, so alerts arriving earlier are dropped.
            val ctx = appContext ?: return
            run(ctx) { trigger ->
                trigger is Trigger.NotificationReceived &&
                    trigger.matches(alert.packageName, alert.title, alert.text)
            }
        }

        override fun onNotificationAlertRemoved(key: String) {
            // Only posts fire triggers.
        }
    }

    private val dndReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val nowOn = isDndOn(context)
            if (nowOn == dndOn) return // ignore filter changes that don't toggle quiet mode
            dndOn = nowOn
            val fired = if (nowOn) Trigger.DndOn else Trigger.DndOff
            run(context) { it == fired }
        }
    }

    override fun start(context: Context) {
        appContext = context.applicationContext
        dndOn = isDndOn(context)

        context.registerReceiver(
            dndReceiver,
            IntentFilter(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED)
        )

        NotificationListener.addNotificationAlertListener(alertListener)
    }

    override fun stop(context: Context) {
        NotificationListener.removeNotificationAlertListener(alertListener)

        try {
            context.unregisterReceiver(dndReceiver)
        } catch (_: Exception) {
            // Not registered; ignore.
        }

        // cancelChildren keeps the scope usable, so a later start can launch runs again.
        scope.coroutineContext.cancelChildren()
    }

    override fun updateAutomations(automations: List<Automation>) {
        this.automations = automations
    }

    private fun run(context: Context, matches: (Trigger) -> Boolean) {
        scope.launch {
            // Matching automations run one after another in list order inside a single coroutine;
            // an automation with a null trigger never matches.
            automations
                .filter { it.type == Automation.Type.TRIGGER && it.trigger?.let(matches) == true }
                .forEach { CombinedActionExecutor.executeAll(context, it.actionList) }
        }
    }

    private fun isDndOn(context: Context): Boolean {
        val filter = context.getSystemService(NotificationManager::class.java)!!
            .currentInterruptionFilter
        // Any other filter, such as priority, alarms or none, counts as on.
        return filter != NotificationManager.INTERRUPTION_FILTER_ALL &&
            filter != NotificationManager.INTERRUPTION_FILTER_UNKNOWN
    }

    companion object {
        const val ID = "notification_module"
    }
}
