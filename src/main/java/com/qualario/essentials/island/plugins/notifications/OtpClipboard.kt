/*
 * Puts a one-time code on the system clipboard as plain text marked sensitive, and returns whether
 * that worked.
 */
package com.qualario.essentials.island.plugins.notifications

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.Build

import com.qualario.essentials.R

object OtpClipboard {

    fun copy(context: Context, code: String): Boolean {
        // Without a clipboard service it returns false before building any clip.
        val cm = context.getSystemService(ClipboardManager::class.java) ?: return false
        val label = context.getString(R.string.island_otp_clip_label)
        val clip = ClipData.newPlainText(label, code)
        // From API 33 the public ClipDescription constant is used; older versions get the same
        // flag under its literal key.
        clip.description.extras = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            android.os.PersistableBundle().apply {
                putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
            }
        } else {
            android.os.PersistableBundle().apply {
                putBoolean("android.content.extra.IS_SENSITIVE", true)
            }
        }
        // Any exception from setPrimaryClip is caught and reported as false instead of being
        // thrown.
        return try {
            cm.setPrimaryClip(clip)
            true
        } catch (_: Exception) {
            false
        }
    }
}
