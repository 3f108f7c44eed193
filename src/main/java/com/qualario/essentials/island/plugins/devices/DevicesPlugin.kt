/*
 * The island's devices item: while Bluetooth devices report their battery (a device connects or
 * its level changes), one battery per device beside the camera, in the devices' battery style,
 * and a line with each device's name and level. It peeks when a device first shows.
 * DeviceBattery renders one device's battery reading as either a glyph or a ring, chosen by the iconStyle flag,
 * and passes the level and label setting to either style unchanged.
 */
package com.qualario.essentials.island.plugins.devices

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.runtime.Composable
import com.qualario.essentials.island.model.CompactCell
import com.qualario.essentials.island.model.IslandItem
import com.qualario.essentials.island.model.LineContent
import com.qualario.essentials.island.model.PluginRequest
import com.qualario.essentials.island.plugins.BaseIslandPlugin
import com.qualario.essentials.utils.BluetoothBatteryUtils

import com.qualario.essentials.island.ui.components.BatteryGlyph
import com.qualario.essentials.island.ui.components.BatteryRing
import com.qualario.essentials.island.ui.components.islandAccent

@Composable
private fun DeviceBattery(level: Int, iconStyle: Boolean, showLevel: Boolean, color: androidx.compose.ui.graphics.Color?) {
    if (iconStyle) {
        // A null colour falls back to islandAccent() in both branches.
        BatteryGlyph(level = level, color = color ?: islandAccent(), showLevel = showLevel)
    } else {
        BatteryRing(level = level, color = color ?: islandAccent(), showLevel = showLevel)
    }
}

class DevicesPlugin : BaseIslandPlugin() {

    override val id = KEY
    override val settingKeys = setOf("island_devices_battery_style")

    private var devices: List<BluetoothBatteryUtils.BluetoothDeviceBattery> = emptyList()

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) = read()
    }

    override fun onStart() {
        context.registerReceiver(receiver, IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            addAction(ACTION_BATTERY_LEVEL_CHANGED)
        })
        read()
    }

    override fun onStop() {
        runCatching { context.unregisterReceiver(receiver) }
        devices = emptyList()
    }

    override fun refresh() = render()

    private fun read() {
        val c = ctx ?: return
        val before = devices.map { it.address }.toSet()
        devices = BluetoothBatteryUtils.getPairedDevicesBattery(context).filter { it.level >= 0 }
        render()
        if (devices.any { it.address !in before }) c.request(PluginRequest.Peek(KEY, settings.islandPeekDurationMs))
    }

    private fun render() {
        if (ctx == null || devices.isEmpty()) {
            publish(null)
            return
        }
        val iconStyle = settings.islandDevicesBatteryStyle == "icon"
        val shown = devices
        publish(
            IslandItem(
                key = KEY,
                priority = 60,
                compact = shown.map { d ->
                    CompactCell("devices.${d.address}") { DeviceBattery(d.level, iconStyle, false, null) }
                },
                line = LineContent(
                    icon = { DeviceBattery(shown.first().level, iconStyle, false, null) },
                    start = shown.joinToString(" · ") { it.name },
                    end = shown.joinToString(" · ") { "${it.level}%" }
                )
            )
        )
    }

    companion object {
        const val KEY = "devices"
        /** BluetoothDevice's hidden battery-level broadcast. */
        private const val ACTION_BATTERY_LEVEL_CHANGED = "android.bluetooth.device.action.BATTERY_LEVEL_CHANGED"
    }
}
