/*
 * Fires ChargerConnected: while started it listens for the power-connected broadcast and runs the
 * actions of every TRIGGER automation on that trigger.
 */
package com.qualario.essentials.services.automation.modules

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.qualario.essentials.domain.diy.Automation
import com.qualario.essentials.domain.diy.Trigger
import com.qualario.essentials.services.automation.executors.CombinedActionExecutor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

class ChargerModule : AutomationModule {
    override val id: String = ID

    /**
     * SupervisorJob isolates failing runs, and the IO dispatcher keeps them off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Replaced whole by updateAutomations and read from the IO coroutines.
     */
    @Volatile
    private var automations: List<Automation> = emptyList()

    private val receiver = object : BroadcastReceiver() {
        // The intent is not read, because the filter set in start admits only
        // ACTION_POWER_CONNECTED.
        override fun onReceive(context: Context, intent: Intent) {
            val appContext = context.applicationContext
            // The automation list is taken when the coroutine runs, so an update arriving before
            // then already applies.
            scope.launch {
                automations
                    .filter { it.type == Automation.Type.TRIGGER && it.trigger == Trigger.ChargerConnected }
                    .forEach { CombinedActionExecutor.executeAll(appContext, it.actionList) }
            }
        }
    }

    override fun start(context: Context) {
        ContextCompat.registerReceiver(
            context, receiver, IntentFilter(Intent.ACTION_POWER_CONNECTED), ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun stop(context: Context) {
        // stop must follow start, because unregistering a receiver that is not registered throws.
        context.unregisterReceiver(receiver)
        // This cancels pending runs but leaves the scope usable after a restart.
        scope.coroutineContext.cancelChildren()
    }

    override fun updateAutomations(automations: List<Automation>) {
        this.automations = automations
    }

    companion object {
        const val ID = "charger_module"
    }
}
