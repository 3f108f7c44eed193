/*
 * Caffeinate (keeping the screen awake): its shared state and its start and stop. start marks it
 * starting and starts CaffeinateService; the service holds a screen wake lock,
 * marks it active, and ends it after the chosen timeout, on stop, or when the screen turns off if
 * the user asked for that. Its settings are the timeout (minutes, 0 for none) and the screen-off
 * stop, in the app's settings.
 */
package com.qualario.essentials.domain.controller

import android.content.Context
import android.content.Intent
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.services.CaffeinateService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object CaffeinateController {
    const val KEY_TIMEOUT_MINUTES = "caffeinate_timeout_minutes"
    const val KEY_ABORT_SCREEN_OFF = "caffeinate_abort_screen_off"

    /** The timeouts the settings offer, in minutes; 0 keeps the screen awake until stopped. */
    val timeoutPresets = listOf(5, 10, 30, 60, 0)
    private const val DEFAULT_TIMEOUT_MINUTES = 10

    private val active = MutableStateFlow(false)
    private val starting = MutableStateFlow(false)

    val isActive: StateFlow<Boolean> = active.asStateFlow()
    val isStarting: StateFlow<Boolean> = starting.asStateFlow()

    fun start(context: Context) {
        starting.value = true
        context.startService(Intent(context, CaffeinateService::class.java))
    }

    fun stop(context: Context) {
        starting.value = false
        context.stopService(Intent(context, CaffeinateService::class.java))
    }

    /** Called by the service once the wake lock is held (true) and once it is released (false). */
    internal fun setActive(isOn: Boolean) {
        active.value = isOn
        starting.value = false
    }

    fun getTimeoutMinutes(context: Context): Int =
        SettingsRepository(context).prefs.getInt(KEY_TIMEOUT_MINUTES, DEFAULT_TIMEOUT_MINUTES)

    fun setTimeoutMinutes(context: Context, minutes: Int) {
        SettingsRepository(context).prefs.edit().putInt(KEY_TIMEOUT_MINUTES, minutes).apply()
    }

    /** How long the wake lock is held for [minutes], or null for no timeout (0 or less). */
    fun timeoutMillis(minutes: Int): Long? = if (minutes > 0) minutes * 60_000L else null
}
