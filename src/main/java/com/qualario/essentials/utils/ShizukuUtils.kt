/*
 * Runs shell commands through Shizuku, the privileged shell service that the user installs and
 * grants this app. Commands go to Shizuku's process API (its newProcess, which the client library
 * keeps private and reaches here by reflection) as `sh -c <command>`; a command counts as run
 * when it exits with 0. Without a running Shizuku that has granted this app, nothing runs.
 */
package com.qualario.essentials.utils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import java.lang.reflect.Method
import rikka.shizuku.Shizuku

object ShizukuUtils {

    private const val APP_PACKAGE = "com.qualario.essentials"
    private const val SHIZUKU_PACKAGE = "moe.shizuku.privileged.api"
    private const val ADB_WIFI_ENABLED = "adb_wifi_enabled"

    private val newProcess: Method by lazy {
        Shizuku::class.java.getDeclaredMethod(
            "newProcess", Array<String>::class.java, Array<String>::class.java, String::class.java
        ).apply { isAccessible = true }
    }

    /** Whether Shizuku's service is running and has sent this app its binder, granted or not. */
    fun isShizukuAvailable(): Boolean = runCatching { Shizuku.pingBinder() }.getOrDefault(false)

    fun hasPermission(): Boolean = runCatching {
        Shizuku.pingBinder() && !Shizuku.isPreV11() &&
            Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED
    }.getOrDefault(false)

    /** Runs [command] in Shizuku's shell and waits for it; true when it exited with 0. */
    fun runCommand(command: String): Boolean = exec(command)?.first == 0

    /** Runs [command] in Shizuku's shell and returns what it printed, or null when it can't run. */
    fun runCommandWithOutput(command: String): String? = exec(command)?.second

    /** Lets the app write secure settings itself from now on. */
    fun grantWriteSecureSettingsPermission(): Boolean =
        runCommand("pm grant $APP_PACKAGE android.permission.WRITE_SECURE_SETTINGS")

    /** Lets the app read the system's battery statistics. */
    fun grantBatteryStatsPermission(): Boolean =
        runCommand("pm grant $APP_PACKAGE android.permission.BATTERY_STATS")

    /**
     * Turns wireless debugging, on which a Shizuku started without root runs, on or off: Shizuku
     * stops with it and can start again once it is back. The app writes the setting itself (it
     * needs WRITE_SECURE_SETTINGS, see [grantWriteSecureSettingsPermission]), or through root in
     * root mode. Turning it on also opens the Shizuku app, if installed, to start its service.
     */
    fun toggleShizuku(context: Context, enable: Boolean) {
        val value = if (enable) 1 else 0
        val written = runCatching { Settings.Global.putInt(context.contentResolver, ADB_WIFI_ENABLED, value) }
            .getOrDefault(false)
        if (!written && ShellUtils.isRootEnabled(context)) {
            RootUtils.runCommand("settings put global $ADB_WIFI_ENABLED $value")
        }
        if (enable) {
            val launch = context.packageManager.getLaunchIntentForPackage(SHIZUKU_PACKAGE) ?: return
            runCatching { context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        }
    }

    /** Runs `sh -c [command]` in Shizuku: its exit code and standard output, or null. */
    private fun exec(command: String): Pair<Int, String>? {
        if (!hasPermission()) return null
        return try {
            val process = newProcess.invoke(null, arrayOf("sh", "-c", command), null, null) as Process
            process.outputStream.close()
            val out = process.inputStream.bufferedReader().use { it.readText() }
            process.errorStream.use { it.readBytes() }
            process.waitFor() to out
        } catch (e: Exception) {
            null
        }
    }
}
