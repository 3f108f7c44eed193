/*
 * Runs user automations when car projection starts or stops. start keeps the application context,
 * records the current projection state and registers a listener with CarConnectionMonitor. The
 * listener reacts only to a change of state and launches an IO coroutine that runs the actions of
 * every trigger automation matching that event. updateAutomations replaces the list those
 * coroutines read, and stop unregisters the listener, cancels running jobs and drops the context.
 */
package com.qualario.essentials.services.automation.modules

import android.content.Context
import com.qualario.essentials.domain.diy.Automation
import com.qualario.essentials.domain.diy.Trigger
import com.qualario.essentials.services.automation.executors.CombinedActionExecutor
import com.qualario.essentials.utils.CarConnectionMonitor
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

class AndroidAutoModule : AutomationModule {
    override val id: String = ID
    private var automations: List<Automation> = emptyList()
    private var appContext: Context? = null
    private val scope =
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO)

    /**
     * Set in start, so a callback repeating the current state fires no trigger.
     */
    private var isProjecting = false

    // Use a lambda for the listener to keep a reference for removal
    private val listener: (Boolean) -> Unit = { projecting ->
        if (projecting != isProjecting) {
            isProjecting = projecting
            // After stop clears the context, a late callback still updates the state but runs
            // nothing.
            appContext?.let { context ->
                if (projecting) {
                    handleTrigger(context, Trigger.AndroidAutoConnected)
                } else {
                    handleTrigger(context, Trigger.AndroidAutoDisconnected)
                }
            }
        }
    }

    override fun start(context: Context) {
        appContext = context.applicationContext
        isProjecting = CarConnectionMonitor.isProjecting
        CarConnectionMonitor.addListener(listener)
    }

    override fun stop(context: Context) {
        CarConnectionMonitor.removeListener(listener)
        // cancelChildren keeps the scope itself active, so a later start can launch jobs again.
        scope.coroutineContext.cancelChildren()
        appContext = null
    }

    override fun updateAutomations(automations: List<Automation>) {
        this.automations = automations
    }

    private fun handleTrigger(context: Context, trigger: Trigger) {
        scope.launch {
            // The list is read when the coroutine runs, not when the event arrived.
            val targets = automations.filter {
                it.type == Automation.Type.TRIGGER && it.trigger == trigger
            }
            for (automation in targets) {
                CombinedActionExecutor.executeAll(context, automation.actionList)
            }
        }
    }

    companion object {
        const val ID = "android_auto_module"
    }
}
