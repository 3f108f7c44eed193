/*
 * The screen-locked security feature: while the screen is locked, the status bar can't be pulled
 * down, so nobody can reach Quick Settings (airplane mode, Wi-Fi, mobile data) on a locked phone.
 * EssentialsApp registers this receiver for screen off, screen on and unlock. When the feature is
 * on, screen off disables the status bar expansion through the privileged shell and remembers
 * that it did; unlocking, or a screen that comes on without a lock, enables it again whenever it
 * was disabled here, even if the feature was turned off meanwhile. The shell runs off the main
 * thread.
 */
package com.qualario.essentials.services.receivers

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.utils.ShellUtils
import com.qualario.essentials.viewmodels.MainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SecurityReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val settings = SettingsRepository(context)
        val lock = when (intent.action) {
            Intent.ACTION_SCREEN_OFF -> true
            Intent.ACTION_USER_PRESENT -> false
            Intent.ACTION_SCREEN_ON ->
                if (context.getSystemService(KeyguardManager::class.java)!!.isKeyguardLocked) return else false
            else -> return
        }
        if (lock && !settings.getBoolean(MainViewModel.KEY_SCREEN_LOCKED_SECURITY_ENABLED)) return
        if (!lock && !settings.getBoolean(KEY_BLOCKED)) return
        val appContext = context.applicationContext
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                if (ShellUtils.runCommand(appContext, if (lock) DISABLE_EXPANSION else ENABLE_ALL)) {
                    settings.putBoolean(KEY_BLOCKED, lock)
                }
            } finally {
                pending.finish()
            }
        }
    }

    private companion object {
        /** No pulling down the status bar, so no notification shade and no Quick Settings. */
        const val DISABLE_EXPANSION = "cmd statusbar send-disable-flag statusbar-expansion quick-settings"

        /** Clears the flags this receiver set. */
        const val ENABLE_ALL = "cmd statusbar send-disable-flag none"

        /** Whether the status bar is disabled by this receiver now. */
        const val KEY_BLOCKED = "screen_locked_security_blocked"
    }
}
