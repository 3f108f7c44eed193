/*
 * The island's signal item: while the phone has lost its mobile network (the service state is out
 * of service or emergency calls only, as the telephony callback reports it), a cell-signal alert
 * beside the camera and a line saying so. It peeks when the signal goes and leaves when it comes
 * back. Also the item's icon, a composable lambda that draws the cell-signal alert drawable,
 * tinted with the island accent, at 18 dp.
 */
package com.qualario.essentials.island.plugins.signal

import android.telephony.ServiceState
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.island.model.CompactCell
import com.qualario.essentials.island.model.IslandItem
import com.qualario.essentials.island.model.LineContent
import com.qualario.essentials.island.model.PluginRequest
import com.qualario.essentials.island.plugins.BaseIslandPlugin
import com.qualario.essentials.island.ui.components.IslandIcon
import com.qualario.essentials.island.ui.components.islandAccent

/**
 * The accent colour is read when the lambda is composed, not when this value is created.
 */
internal val icon: @Composable () -> Unit = {
    IslandIcon(R.drawable.rounded_android_cell_dual_5_bar_alert_24, islandAccent(), 18.dp)
}

class SignalPlugin : BaseIslandPlugin() {

    override val id = KEY

    private val telephony by lazy { context.getSystemService(TelephonyManager::class.java)!! }
    private var lost = false

    private val callback = object : TelephonyCallback(), TelephonyCallback.ServiceStateListener {
        override fun onServiceStateChanged(state: ServiceState) {
            val now = state.state == ServiceState.STATE_OUT_OF_SERVICE ||
                state.state == ServiceState.STATE_EMERGENCY_ONLY
            if (now == lost) return
            lost = now
            render()
            if (now) ctx?.request?.invoke(PluginRequest.Peek(KEY, settings.islandPeekDurationMs))
        }
    }

    override fun onStart() {
        val c = ctx ?: return
        runCatching { telephony.registerTelephonyCallback({ c.mainHandler.post(it) }, callback) }
    }

    override fun onStop() {
        runCatching { telephony.unregisterTelephonyCallback(callback) }
        lost = false
    }

    override fun refresh() = render()

    private fun render() {
        if (ctx == null || !lost) {
            publish(null)
            return
        }
        publish(
            IslandItem(
                key = KEY,
                priority = 65,
                compact = listOf(CompactCell("signal.alert", content = icon)),
                line = LineContent(icon = icon, start = context.getString(R.string.island_signal_lost))
            )
        )
    }

    companion object {
        const val KEY = "signal"
    }
}
