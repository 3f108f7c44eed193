/*
 * Reads the batteries of the paired Bluetooth devices for the brief: one BriefDevice per device
 * that reports a level, keyed by its address, with the icon the user chose for it or the one its
 * name suggests. An empty list when Bluetooth is off or not allowed.
 */
package com.qualario.essentials.island.plugins.brief

import android.content.Context
import com.qualario.essentials.utils.BluetoothBatteryUtils
import com.qualario.essentials.utils.BluetoothDeviceIcons

fun readDevices(context: Context): List<BriefDevice> =
    BluetoothBatteryUtils.getPairedDevicesBattery(context).map {
        BriefDevice(it.address, BluetoothDeviceIcons.resolve(context, it.address, it.name), it.level)
    }
