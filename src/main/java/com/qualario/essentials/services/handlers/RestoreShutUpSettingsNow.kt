/*
 * Writes saved Android settings back to their tables, after the configured delay unless forced. It
 * then clears the saved copy, may restart Shizuku, shows a toast and may start the auto-archive
 * countdown. Each write needs the matching permission, so entries the app cannot write are skipped
 * without notice. A failing entry is logged and the loop moves on.
 */
package com.qualario.essentials.services.handlers

import android.provider.Settings
import android.util.Log
import android.widget.Toast
import com.qualario.essentials.R
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.domain.model.ShutUpAppConfig
import com.qualario.essentials.utils.PermissionUtils
import com.qualario.essentials.utils.ShizukuUtils
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

internal suspend fun AppFlowHandler.restoreShutUpSettingsNow(
    forceRestore: Boolean,
    repository: SettingsRepository,
    originalSettings: Map<String, String>,
    config: ShutUpAppConfig?,
    autoArchivePackage: String?
) {
    // A forced restore skips the wait; otherwise the seconds value becomes milliseconds, for
    // example 3 becomes 3000 ms.
    if (!forceRestore) {
        val delaySeconds = repository.getShutUpRestoreDelay()
        delay((delaySeconds * 1000L).milliseconds)
    }

    val canWriteSecure = PermissionUtils.canWriteSecureSettings(context)
    val canWriteSystem = Settings.System.canWrite(context)
    // With hidden debugging support on, the developer options and ADB entries keep their current
    // values instead of being restored.
    val hiddenDebugging = repository.getBoolean("hidden_debugging_support", false)
    val hiddenKeys = setOf("global:development_settings_enabled", "global:adb_enabled")

    originalSettings.forEach { (key, value) ->
        try {
            if (hiddenDebugging && key in hiddenKeys) return@forEach
            // Keys are stored as "<table>:<name>"
            val parts = key.split(":", limit = 2)
            if (parts.size >= 2) {
                val type = parts[0]
                val name = parts[1]
                when (type) {
                    "global" -> if (canWriteSecure) Settings.Global.putString(context.contentResolver, name, value)
                    "secure" -> if (canWriteSecure) Settings.Secure.putString(context.contentResolver, name, value)
                    "system" -> if (canWriteSystem) Settings.System.putString(context.contentResolver, name, value)
                }
            }
        } catch (e: Exception) {
            Log.e("AppFlowHandler", "Failed to restore setting $key", e)
        }
    }
    
    // Clear data
    repository.saveShutUpOriginalSettings(emptyMap())

    // Shizuku is turned back on only when this config disabled wireless debugging and the restart
    // option is enabled, after a one-second pause.
    if (config?.disableWirelessDebugging == true && repository.isShutUpAttemptShizukuRestartEnabled()) {
        delay(1000.milliseconds)
        ShizukuUtils.toggleShizuku(context, true)
    }

    Toast.makeText(context, context.getString(R.string.shut_up_toast_restored), Toast.LENGTH_SHORT).show()
    
    if (autoArchivePackage != null) {
        startAutoArchiveCountdown(autoArchivePackage)
    }
}
