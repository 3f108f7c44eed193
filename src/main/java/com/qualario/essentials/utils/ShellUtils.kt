/*
 * Decides which privileged shell the app uses and whether it may use it now. Root mode is a flag
 * in the settings ("use_root"); without it the shell is Shizuku. Every question and command goes
 * to the chosen one: RootUtils for root, ShizukuUtils for Shizuku.
 */
package com.qualario.essentials.utils

import android.content.Context
import com.qualario.essentials.data.repository.SettingsRepository

object ShellUtils {
    private const val KEY_USE_ROOT = "use_root"

    /** Whether the user chose root instead of Shizuku, read from the settings each call. */
    fun isRootEnabled(context: Context): Boolean =
        SettingsRepository(context).getBoolean(KEY_USE_ROOT)

    /** Whether the chosen shell is there (su on the device, or a running Shizuku), granted or not. */
    fun isAvailable(context: Context): Boolean =
        if (isRootEnabled(context)) RootUtils.isRootAvailable() else ShizukuUtils.isShizukuAvailable()

    /**
     * Whether the chosen shell can run commands now. In root mode the first call asks su and may
     * wait for the user (see [RootUtils.isRootPermissionGranted]), so it should not be made on the
     * main thread.
     */
    fun hasPermission(context: Context): Boolean =
        if (isRootEnabled(context)) RootUtils.isRootPermissionGranted() else ShizukuUtils.hasPermission()

    /** Runs [command] in the chosen shell; true when it exited with 0. */
    fun runCommand(context: Context, command: String): Boolean =
        if (isRootEnabled(context)) RootUtils.runCommand(command) else ShizukuUtils.runCommand(command)

    /**
     * Runs [command] and returns what it printed, whatever its exit code, or null when no shell
     * could run it. [useRoot] picks the shell (the user's choice unless given); when that one can't
     * run the command and [allowAuxFallback] is true, the other one is tried, root only once it has
     * been granted.
     */
    fun runCommandWithOutput(
        context: Context,
        command: String,
        useRoot: Boolean = isRootEnabled(context),
        allowAuxFallback: Boolean = true
    ): String? {
        val output = if (useRoot) RootUtils.runCommandWithOutput(command) else ShizukuUtils.runCommandWithOutput(command)
        return when {
            output != null || !allowAuxFallback -> output
            useRoot -> ShizukuUtils.runCommandWithOutput(command)
            RootUtils.isRootPermissionGranted() -> RootUtils.runCommandWithOutput(command)
            else -> null
        }
    }
}
