/*
 * Reads the device's debugging state from the global settings table. USB debugging is on when
 * Settings.Global.ADB_ENABLED holds 1; a missing key or an unreadable table counts as off.
 */
package com.qualario.essentials.utils

import android.content.Context
import android.provider.Settings

object HiddenDebuggingUtils {
    fun isUsbDebuggingEnabled(context: Context): Boolean = runCatching {
        Settings.Global.getInt(context.contentResolver, Settings.Global.ADB_ENABLED, 0) == 1
    }.getOrDefault(false)
}
