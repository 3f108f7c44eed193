/*
 * Writes an integer value under the given key in Android's global settings table by running a
 * shell command.
 */
package com.qualario.essentials.viewmodels

import android.content.Context
import com.qualario.essentials.utils.ShellUtils

suspend fun applyWirelessDisplayCertification(context: Context, key: String, value: Int) {
    ShellUtils.runCommand(context, "settings put global $key $value")
}
