/*
 * One source of automation events (a system broadcast, a callback, an alarm). AutomationManager
 * starts a module while at least one enabled automation needs it, hands it the enabled
 * automations on every change, and stops it when none needs it any more. A module runs the
 * actions of the automations its events match through CombinedActionExecutor.
 */
package com.qualario.essentials.services.automation.modules

import android.content.Context
import com.qualario.essentials.domain.diy.Automation

interface AutomationModule {
    /** Stable name of the module, unique among the modules. */
    val id: String

    /** Begins listening; called once before the first [updateAutomations]. */
    fun start(context: Context)

    /** Stops listening and cancels runs still pending. */
    fun stop(context: Context)

    /** The enabled automations now stored; the module picks the ones it serves. */
    fun updateAutomations(automations: List<Automation>)
}
