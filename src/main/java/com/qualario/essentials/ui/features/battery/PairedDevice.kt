/*
 * One source in the Batteries widget's order list: its label, its address (a Bluetooth address, or
 * "__phone" / "__mac" for the built-in sources) and, for the built-in ones, their fixed icon. A
 * null icon means the icon is resolved from the device and can be picked by the user.
 */
package com.qualario.essentials.ui.features.battery

data class PairedDevice(
    val name: String,
    val address: String,
    val iconRes: Int? = null
)
