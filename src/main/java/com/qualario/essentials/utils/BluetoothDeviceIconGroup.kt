/*
 * Groups icons under a title, keeping the order of the given list.
 */
package com.qualario.essentials.utils

data class BluetoothDeviceIconGroup(
    val title: String,
    val icons: List<BluetoothDeviceIcon>,
)
