/*
 * Keeps a record of the app's crashes for bug reports. init (once per process start) makes sure
 * the files/logs folder exists, keeps the newest five crash reports in it and deletes older ones,
 * and puts a crash writer in front of the process's uncaught-exception handler: a crash is written
 * to logs/crash-<time>.txt (time, device, Android version, thread and stack trace), then handed on
 * to the handler that was there before, so the process still ends as it would have.
 */
package com.qualario.essentials.utils

import android.content.Context
import android.os.Build
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object LogManager {
    private const val DIR = "logs"
    private const val KEEP = 5

    @Volatile
    private var logDir: File? = null

    fun init(context: Context) {
        val dir = File(context.filesDir, DIR).apply { mkdirs() }
        dir.listFiles { file -> file.name.startsWith("crash-") }
            ?.sortedByDescending { it.name }
            ?.drop(KEEP)
            ?.forEach { it.delete() }
        logDir = dir
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        if (previous !is CrashWriter) Thread.setDefaultUncaughtExceptionHandler(CrashWriter(previous))
    }

    private class CrashWriter(private val previous: Thread.UncaughtExceptionHandler?) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(thread: Thread, throwable: Throwable) {
            try {
                val now = Date()
                val trace = StringWriter().also { throwable.printStackTrace(PrintWriter(it)) }
                logDir?.let { dir ->
                    File(dir, "crash-" + SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(now) + ".txt").writeText(
                        "time: $now\ndevice: ${Build.MANUFACTURER} ${Build.MODEL}\n" +
                            "android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})\n" +
                            "thread: ${thread.name}\n\n$trace"
                    )
                }
            } finally {
                previous?.uncaughtException(thread, throwable)
            }
        }
    }
}
