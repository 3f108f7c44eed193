/*
 * What Shut-Up! turns off while one app is in front: developer options, USB debugging and
 * wireless debugging, and whether the app is frozen (auto-archived) once its settings have been
 * restored after it leaves.
 */
package com.qualario.essentials.domain.model

data class ShutUpAppConfig(
    val packageName: String,
    val disableDeveloperOptions: Boolean = true,
    val disableUsbDebugging: Boolean = true,
    val disableWirelessDebugging: Boolean = true,
    val autoArchive: Boolean = false
)
