/*
 * Decides which privileged shell the app uses and whether it may use it now. Root mode is a flag
 * in the settings ("use_root"); without it the shell is Shizuku. hasPermission checks the chosen
 * one: for Shizuku it asks the Shizuku binder, for root it runs `su -c id` and looks for uid 0.
 */
package com.qualario.essentials.utils

import android.content.Context
import android.os.SystemClock
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.domain.model.AppPermission
import java.io.IOException
import java.util.concurrent.TimeUnit

object ShellUtils {
    private const val KEY_USE_ROOT = "use_root"
    private const val ROOT_PROBE_TIMEOUT_SECONDS = 10L
    private const val ROOT_RETRY_INTERVAL_MS = 30_000L

    @Volatile
    private var rootGranted = false

    @Volatile
    private var lastRootProbeAt = 0L

    /** Whether the user chose root instead of Shizuku, read from the settings each call. */
    fun isRootEnabled(context: Context): Boolean =
        SettingsRepository(context).getBoolean(KEY_USE_ROOT)

    /**
     * Whether the chosen shell can run commands now. In root mode the first call runs `su` and
     * waits up to 10 s for it (a root manager may prompt), so the first call should not be made
     * on the main thread. A success is kept for the life of the process; a failure is probed
     * again at most every 30 s, and until then the answer is false.
     */
    fun hasPermission(context: Context): Boolean =
        if (isRootEnabled(context)) isRootGranted() else AppPermission.SHIZUKU.isGranted(context)

    /** Runs [command] in the chosen shell; true when it exited with 0. */
    fun runCommand(context: Context, command: String): Boolean =
        if (isRootEnabled(context)) RootUtils.runCommand(command) else ShizukuUtils.runCommand(command)

    private fun isRootGranted(): Boolean {
        if (rootGranted) return true
        val now = SystemClock.elapsedRealtime()
        if (lastRootProbeAt != 0L && now - lastRootProbeAt < ROOT_RETRY_INTERVAL_MS) return false
        lastRootProbeAt = now
        rootGranted = probeRoot()
        return rootGranted
    }

    private fun probeRoot(): Boolean {
        val process = try {
            ProcessBuilder("su", "-c", "id").redirectErrorStream(true).start()
        } catch (e: IOException) {
            // No su binary on this device.
            return false
        }
        return try {
            if (!process.waitFor(ROOT_PROBE_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                false
            } else {
                process.exitValue() == 0 &&
                    process.inputStream.bufferedReader().use { it.readText() }.contains("uid=0")
            }
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            false
        } finally {
            process.destroy()
        }
    }
}
