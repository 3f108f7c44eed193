/*
 * Runs shell commands through Shizuku, the privileged shell service that the user installs and
 * grants this app. Commands go to Shizuku's process API (its newProcess, which the client library
 * keeps private and reaches here by reflection) as `sh -c <command>`; a command counts as run
 * when it exits with 0. Without a running Shizuku that has granted this app, nothing runs.
 */
package com.qualario.essentials.utils

import android.content.pm.PackageManager
import java.lang.reflect.Method
import rikka.shizuku.Shizuku

object ShizukuUtils {

    private const val APP_PACKAGE = "com.qualario.essentials"

    private val newProcess: Method by lazy {
        Shizuku::class.java.getDeclaredMethod(
            "newProcess", Array<String>::class.java, Array<String>::class.java, String::class.java
        ).apply { isAccessible = true }
    }

    fun hasPermission(): Boolean = runCatching {
        Shizuku.pingBinder() && !Shizuku.isPreV11() &&
            Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED
    }.getOrDefault(false)

    /** Runs [command] in Shizuku's shell and waits for it; true when it exited with 0. */
    fun runCommand(command: String): Boolean {
        if (!hasPermission()) return false
        return try {
            val process = newProcess.invoke(null, arrayOf("sh", "-c", command), null, null) as Process
            process.waitFor() == 0
        } catch (e: Exception) {
            false
        }
    }

    /** Lets the app write secure settings itself from now on. */
    fun grantWriteSecureSettingsPermission(): Boolean =
        runCommand("pm grant $APP_PACKAGE android.permission.WRITE_SECURE_SETTINGS")
}
