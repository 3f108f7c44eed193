/*
 * Fires BluetoothConnected and BluetoothDisconnected: while started it listens for Bluetooth
 * links coming up and going down (ACL connected / disconnected) and runs the actions of every
 * TRIGGER automation whose trigger names that device's address, or no address (any device).
 */
package com.qualario.essentials.services.automation.modules

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import com.qualario.essentials.domain.diy.Automation
import com.qualario.essentials.domain.diy.Trigger
import com.qualario.essentials.services.automation.executors.CombinedActionExecutor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

class BluetoothModule : AutomationModule {
    override val id: String = ID

    /**
     * SupervisorJob keeps one failed run from cancelling the others, and Dispatchers.IO moves
     * action runs off the main thread, where onReceive is called; stop cancels only the children,
     * so the scope still works after a later start.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Written by updateAutomations and read in the IO coroutines; the list is only ever replaced
     * whole, so a run sees either the old set or the new one.
     */
    @Volatile
    private var automations: List<Automation> = emptyList()

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without a device extra fires nothing.
            val device = IntentCompat.getParcelableExtra(intent, BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                ?: return
            // The filter admits only the two ACL actions, so anything other than connected is
            // treated as a disconnect.
            val connected = intent.action == BluetoothDevice.ACTION_ACL_CONNECTED
            val appContext = context.applicationContext
            // The automation list is read when the coroutine runs, not when the broadcast arrives.
            scope.launch {
                automations
                    .filter { it.type == Automation.Type.TRIGGER && matches(it.trigger, connected, device.address) }
                    .forEach { CombinedActionExecutor.executeAll(appContext, it.actionList) }
            }
        }
    }

    override fun start(context: Context) {
        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        }
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun stop(context: Context) {
        // stop must follow start, because unregistering a receiver that is not registered throws.
        context.unregisterReceiver(receiver)
        scope.coroutineContext.cancelChildren()
    }

    override fun updateAutomations(automations: List<Automation>) {
        this.automations = automations
    }

    /**
     * A blank address matches any device, and the comparison ignores case; for example,
     * BluetoothConnected("AA:BB:CC:DD:EE:FF") matches the address "aa:bb:cc:dd:ee:ff" only when
     * connected is true.
     */
    private fun matches(trigger: Trigger?, connected: Boolean, address: String): Boolean = when (trigger) {
        is Trigger.BluetoothConnected -> connected && (trigger.address.isBlank() || trigger.address.equals(address, true))
        is Trigger.BluetoothDisconnected -> !connected && (trigger.address.isBlank() || trigger.address.equals(address, true))
        else -> false
    }

    companion object {
        const val ID = "bluetooth_module"
    }
}
