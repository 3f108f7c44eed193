/*
 * Reads the system's bonded Bluetooth devices and maps each one to a name and address pair sorted
 * by name, ignoring case. When the Bluetooth service or adapter is unavailable, or access to the
 * bond list is refused, it returns an empty list.
 */
package com.qualario.essentials.utils

import android.bluetooth.BluetoothManager
import android.content.Context

/**
 * Bluetooth list source based on the system bond list rather than the live link state.
 */
object BluetoothPairedDevicesUtil {

    /**
     * A classic-paired device.
     *
     * [address] is the identity; [name] is only what the UI shows and can repeat.
     */
    data class PairedDevice(val name: String, val address: String)

    /**
     * Classic-paired devices sorted by display name.
     *
     * Membership is the system bond list (`BluetoothAdapter.bondedDevices`), so a device stays in it while it is paired and switched off.
     */
    fun getPairedDevices(context: Context): List<PairedDevice> {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter ?: return emptyList()
        val devices = try {
            adapter.bondedDevices
        } catch (e: SecurityException) {
            return emptyList()
        }
        return devices.map {
            // The display name falls back from alias to name to address, so it is never null.
            PairedDevice(it.alias ?: it.name ?: it.address, it.address)
        }.sortedBy { it.name.lowercase() }
    }

}
