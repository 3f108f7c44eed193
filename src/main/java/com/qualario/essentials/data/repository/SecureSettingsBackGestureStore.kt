/*
 * Where the back gesture controller keeps its state. The system scales are the secure settings
 * back_gesture_inset_scale_left/right (1.0 when unset); only the privileged shell may write them,
 * so writes go through ShellUtils and report whether the shell ran them. The remembered normal
 * scales and the override owner live in the app's settings, so they survive a restart.
 */
package com.qualario.essentials.data.repository

import android.content.Context
import android.provider.Settings
import com.qualario.essentials.domain.controller.BackGestureStore
import com.qualario.essentials.utils.ShellUtils

class SecureSettingsBackGestureStore(
    private val context: Context,
    private val settings: SettingsRepository
) : BackGestureStore {

    override fun readSystemScale(left: Boolean): Float =
        Settings.Secure.getFloat(context.contentResolver, systemKey(left), 1f)

    override fun writeSystemScale(left: Boolean, scale: Float): Boolean =
        ShellUtils.runCommand(context, "settings put secure ${systemKey(left)} $scale")

    override fun getRestoreScale(left: Boolean): Float =
        settings.prefs.getFloat(if (left) KEY_RESTORE_LEFT else KEY_RESTORE_RIGHT, 1f)

    override fun setRestoreScale(left: Boolean, scale: Float) {
        settings.prefs.edit().putFloat(if (left) KEY_RESTORE_LEFT else KEY_RESTORE_RIGHT, scale).apply()
    }

    override var overrideOwner: String?
        get() = settings.getString(KEY_OWNER)
        set(value) {
            settings.prefs.edit().putString(KEY_OWNER, value).apply()
        }

    private fun systemKey(left: Boolean) =
        if (left) "back_gesture_inset_scale_left" else "back_gesture_inset_scale_right"

    private companion object {
        const val KEY_RESTORE_LEFT = "back_gesture_restore_scale_left"
        const val KEY_RESTORE_RIGHT = "back_gesture_restore_scale_right"
        const val KEY_OWNER = "back_gesture_override_owner"
    }
}
