/*
 * Follows BatteryLevel states: an automation is in while the battery level, in percent, lies in
 * its range. The module listens to the battery broadcasts while started; the sticky broadcast
 * gives the level at start, and each later level runs the entry or exit actions of the ranges it
 * entered or left.
 */
package com.qualario.essentials.services.automation.modules

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import androidx.core.content.ContextCompat
import com.qualario.essentials.domain.diy.Automation
import com.qualario.essentials.domain.diy.State
import com.qualario.essentials.services.automation.executors.CombinedActionExecutor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

class BatteryLevelModule : AutomationModule {
    override val id: String = ID

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val tracker = StateTracker()

    /** The last level heard, in percent; -1 until the first battery broadcast. */
    @Volatile
    private var level = -1

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            level = percent(intent) ?: return
            val appContext = context.applicationContext
            tracker.transitions(::inRange).forEach { actions ->
                scope.launch { CombinedActionExecutor.executeAll(appContext, actions) }
            }
        }
    }

    override fun start(context: Context) {
        val sticky = ContextCompat.registerReceiver(
            context, receiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED
        )
        sticky?.let { percent(it) }?.let { level = it }
    }

    override fun stop(context: Context) {
        context.unregisterReceiver(receiver)
        scope.coroutineContext.cancelChildren()
        tracker.clear()
    }

    override fun updateAutomations(automations: List<Automation>) {
        tracker.update(
            automations.filter { it.type == Automation.Type.STATE && it.state is State.BatteryLevel },
            ::inRange
        )
    }

    private fun inRange(automation: Automation): Boolean {
        val range = automation.state as State.BatteryLevel
        return level >= 0 && level in range.minLevel..range.maxLevel
    }

    private fun percent(intent: Intent): Int? {
        val raw = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        return if (raw < 0 || scale <= 0) null else raw * 100 / scale
    }

    companion object {
        const val ID = "battery_level_module"
    }
}
