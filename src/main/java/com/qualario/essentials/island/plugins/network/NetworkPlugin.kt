/*
 * The island's network item: while airplane mode is on (the system's airplane-mode broadcast and
 * its global setting), a plane beside the camera and a line naming it. It peeks when airplane
 * mode turns on and goes when it turns off.
 */
package com.qualario.essentials.island.plugins.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import com.qualario.essentials.R
import com.qualario.essentials.island.model.CompactCell
import com.qualario.essentials.island.model.IslandItem
import com.qualario.essentials.island.model.LineContent
import com.qualario.essentials.island.model.PluginRequest
import com.qualario.essentials.island.plugins.BaseIslandPlugin

/**
 * The airplane field mirrors airplane mode. The broadcast receiver updates it and render turns it
 * into the item, or into no item when it is false.
 */
class NetworkPlugin : BaseIslandPlugin() {

    override val id = KEY

    /**
     * False after onStop and before onStart, so a render in those windows publishes nothing.
     */
    private var airplane = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            // Uses the broadcast's "state" extra. When that extra is missing, it falls back to
            // reading the global setting.
            val on = intent.getBooleanExtra("state", readAirplane())
            // A broadcast that repeats the known state changes nothing, so it causes no re-render
            // and no second peek.
            if (on == airplane) return
            airplane = on
            render()
            // Only turning on peeks. Turning off just re-renders, which withdraws the item.
            if (on) ctx?.request?.invoke(PluginRequest.Peek(KEY, settings.islandPeekDurationMs))
        }
    }

    private fun readAirplane() =
        Settings.Global.getInt(context.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) != 0

    override fun onStart() {
        // The setting is read after the receiver is registered, so a change in between still
        // arrives as a broadcast. onStart does not render, so the item appears on the next refresh
        // or broadcast.
        context.registerReceiver(receiver, IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED))
        airplane = readAirplane()
    }

    override fun onStop() {
        // runCatching absorbs the exception unregisterReceiver throws when the receiver is not
        // registered.
        runCatching { context.unregisterReceiver(receiver) }
        airplane = false
    }

    override fun refresh() = render()

    /**
     * publish(null) withdraws the item when detached or when airplane mode is off.
     */
    private fun render() {
        if (ctx == null || !airplane) {
            publish(null)
            return
        }
        publish(
            IslandItem(
                key = KEY,
                priority = 70,
                compact = listOf(CompactCell("network.airplane", content = islandFlightIcon)),
                line = LineContent(icon = islandFlightIcon, start = context.getString(R.string.island_airplane_title))
            )
        )
    }

    companion object {
        const val KEY = "network"
    }
}
