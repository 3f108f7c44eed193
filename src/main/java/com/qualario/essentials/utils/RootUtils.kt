/*
 * Root: finds an Android `su` binary, asks it whether it gives this app uid 0, and runs shell
 * commands through it as `su -c <command>`. Only the places where Android root managers install su
 * are looked at, never the PATH, so on a machine without them (a desktop, this build's host) no su
 * is ever run and every command reports failure. A command counts as run when su exits with 0.
 */
package com.qualario.essentials.utils

import android.os.SystemClock
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

object RootUtils {
    private val SU_PATHS = listOf("/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su")
    private const val PROBE_TIMEOUT_SECONDS = 10L
    private const val RETRY_INTERVAL_MS = 30_000L

    @Volatile
    private var granted = false

    @Volatile
    private var lastProbeAt = 0L

    /** Whether the device has an `su` binary at all, whether or not it grants this app. */
    fun isRootAvailable(): Boolean = suPath() != null

    /**
     * Whether su gives this app uid 0. The first call runs `su -c id` and waits up to 10 s for it
     * (a root manager may prompt the user), so it should not be made on the main thread. A success
     * is kept for the life of the process; a failure is probed again at most every 30 s, and until
     * then the answer is false.
     */
    fun isRootPermissionGranted(): Boolean {
        if (granted) return true
        val now = SystemClock.elapsedRealtime()
        if (lastProbeAt != 0L && now - lastProbeAt < RETRY_INTERVAL_MS) return false
        lastProbeAt = now
        granted = exec("id", PROBE_TIMEOUT_SECONDS)?.let { (code, out) -> code == 0 && "uid=0" in out } == true
        return granted
    }

    /** Runs [command] as root and waits for it; true when it exited with 0. */
    fun runCommand(command: String): Boolean = exec(command)?.first == 0

    /** Runs [command] as root and returns what it printed, or null when su is missing or fails. */
    fun runCommandWithOutput(command: String): String? = exec(command)?.second

    private fun suPath(): String? = SU_PATHS.firstOrNull { File(it).exists() }

    /**
     * Runs `su -c [command]`: its exit code and standard output (standard error is dropped), or
     * null when there is no su, it can't start, or it is still running after [timeoutSeconds].
     */
    private fun exec(command: String, timeoutSeconds: Long? = null): Pair<Int, String>? {
        val su = suPath() ?: return null
        val process = try {
            ProcessBuilder(su, "-c", command).redirectError(ProcessBuilder.Redirect.to(File("/dev/null"))).start()
        } catch (e: IOException) {
            return null
        }
        return try {
            process.outputStream.close()
            if (timeoutSeconds != null && !process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) return null
            val out = process.inputStream.bufferedReader().use { it.readText() }
            process.waitFor() to out
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            null
        } catch (e: IOException) {
            null
        } finally {
            process.destroy()
        }
    }
}
