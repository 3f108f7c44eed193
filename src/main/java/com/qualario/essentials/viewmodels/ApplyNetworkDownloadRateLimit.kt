/*
 * Stores the given limit under the given key in Android's global settings table by running a shell
 * command.
 */
package com.qualario.essentials.viewmodels

import android.content.Context
import com.qualario.essentials.utils.ShellUtils

suspend fun applyNetworkDownloadRateLimit(context: Context, key: String, limit: Int) {
    ShellUtils.runCommand(context, "settings put global $key $limit")
}
