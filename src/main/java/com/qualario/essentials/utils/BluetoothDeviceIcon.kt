/*
 * Holds one selectable icon: an identifier, a display label and a resource id.
 */
package com.qualario.essentials.utils

data class BluetoothDeviceIcon(
    val id: String,
    val label: String,
    val res: Int,
)
