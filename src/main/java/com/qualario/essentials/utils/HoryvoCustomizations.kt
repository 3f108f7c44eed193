/*
 * The quick device settings of the tools section: screen brightness, screen timeout and volume,
 * each as a short list of presets in a dialog whose choice is written to the system at once.
 * Brightness and timeout are system settings, so they need the "modify system settings" access:
 * canWrite opens that screen when it is missing. Volume sets media, ring, notification and alarm
 * to the same share of their range.
 */
package com.qualario.essentials.utils

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.provider.Settings
import android.widget.Toast
import androidx.core.net.toUri

object HoryvoCustomizations {
    private val timeouts = listOf(15_000, 30_000, 60_000, 120_000, 300_000, 600_000)
    private val levels = listOf(0, 25, 50, 75, 100)
    private val streams = listOf(
        AudioManager.STREAM_MUSIC, AudioManager.STREAM_RING, AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_ALARM
    )

    /** Whether the app may write system settings; when not, opens the screen that grants it. */
    fun canWrite(context: Context): Boolean {
        if (Settings.System.canWrite(context)) return true
        Toast.makeText(context, "Allow Horyvo to modify system settings first", Toast.LENGTH_SHORT).show()
        runCatching {
            context.startActivity(
                Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, "package:${context.packageName}".toUri())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
        return false
    }

    /** Automatic, or a fixed level of 25 to 100 percent. */
    fun brightness(context: Context) {
        if (!canWrite(context)) return
        val names = listOf("Automatic") + levels.drop(1).map { "$it%" }
        choose(context, "Screen brightness", names) { index ->
            val resolver = context.contentResolver
            if (index == 0) {
                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
            } else {
                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, levels[index] * 255 / 100)
            }
        }
    }

    /** How long the screen stays on without a touch, 15 seconds to 10 minutes. */
    fun timeout(context: Context) {
        if (!canWrite(context)) return
        val names = timeouts.map { if (it < 60_000) "${it / 1000} seconds" else "${it / 60_000} minute${if (it > 60_000) "s" else ""}" }
        choose(context, "Screen timeout", names) { index ->
            Settings.System.putInt(context.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, timeouts[index])
        }
    }

    /** Media, ringtone, notification and alarm volume together: mute, or 25 to 100 percent. */
    fun volume(context: Context) {
        val audio = context.getSystemService(AudioManager::class.java)!!
        choose(context, "Volume", levels.map { if (it == 0) "Mute" else "$it%" }) { index ->
            streams.forEach { stream ->
                runCatching { audio.setStreamVolume(stream, audio.getStreamMaxVolume(stream) * levels[index] / 100, 0) }
            }
        }
    }

    private fun choose(context: Context, title: String, names: List<String>, onChoice: (Int) -> Unit) {
        AlertDialog.Builder(context)
            .setTitle(title)
            .setItems(names.toTypedArray()) { _, index ->
                onChoice(index)
                Toast.makeText(context, "$title: ${names[index]}", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
}
