/*
 * The app's settings store, backed by the SharedPreferences file "essentials_prefs" (the same file
 * the tiles and the watch entries open directly). Every instance reads and writes the same file,
 * so a value put through one instance is read back by any other, also after a restart. Writes
 * use apply(): the new value is visible at once and reaches disk in the background.
 */
package com.qualario.essentials.data.repository

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.qualario.essentials.domain.model.AppSelection
import com.qualario.essentials.domain.model.AppTag
import com.qualario.essentials.domain.model.BackGestureAppConfig
import com.qualario.essentials.domain.model.RestoreMode
import com.qualario.essentials.domain.model.ShutUpAppConfig
import com.qualario.essentials.domain.controller.BackGestureController
import com.qualario.essentials.utils.DeviceUtils
import com.qualario.essentials.viewmodels.MainViewModel

class SettingsRepository(context: Context) {
    private val appContext: Context = context.applicationContext ?: context

    /** The preferences file itself, for listeners that follow every change. */
    val prefs: SharedPreferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getBoolean(key: String, default: Boolean = false): Boolean = prefs.getBoolean(key, default)

    fun putBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    fun getString(key: String, default: String? = null): String? = prefs.getString(key, default)

    fun putString(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    fun getLong(key: String, default: Long = 0L): Long = prefs.getLong(key, default)

    fun putLong(key: String, value: Long) {
        prefs.edit().putLong(key, value).apply()
    }

    /** The GitHub token the user signed in with, or null when signed out. */
    fun getGitHubToken(): String? = prefs.getString(KEY_GITHUB_TOKEN, null)

    /**
     * On a phone that doesn't let apps drive the flashlight, switches flashlight pulse off, so a
     * stored switch never keeps running a feature the device can't serve.
     */
    fun syncTorchRestriction() {
        if (DeviceUtils.isTorchRestrictedDevice()) putBoolean(MainViewModel.KEY_FLASHLIGHT_PULSE_ENABLED, false)
    }

    /** The freeze tags, in the order they were made; empty when none are saved or can't be read. */
    fun getFreezeTags(): List<AppTag> = runCatching {
        Gson().fromJson<List<AppTag>>(getString(KEY_FREEZE_TAGS), object : TypeToken<List<AppTag>>() {}.type)
    }.getOrNull().orEmpty()

    fun saveFreezeTags(tags: List<AppTag>) = putString(KEY_FREEZE_TAGS, Gson().toJson(tags))

    /** The back gesture sensitivity, with its overrides kept in these settings. */
    val backGesture: BackGestureController by lazy {
        BackGestureController(SecureSettingsBackGestureStore(appContext, this))
    }

    // ---- accessibility service features: volume steps, Shut-Up!, back gesture per app, conscious gate ----

    fun getInt(key: String, default: Int): Int = prefs.getInt(key, default)

    fun putInt(key: String, value: Int) {
        prefs.edit().putInt(key, value).apply()
    }

    val isVolumeStepsEnabled: Boolean
        get() = getBoolean(MainViewModel.KEY_VOLUME_STEPS_ENABLED)

    /** How many volume steps one press of a volume key moves the music stream. */
    val volumeStepsPerPress: Int
        get() = getInt(KEY_VOLUME_STEPS_PER_PRESS, 2)

    fun getShutUpConfigs(): List<ShutUpAppConfig> = readList(KEY_SHUT_UP_CONFIGS)

    fun saveShutUpConfigs(configs: List<ShutUpAppConfig>) = putString(KEY_SHUT_UP_CONFIGS, Gson().toJson(configs))

    /** Seconds between a configured app leaving the front and its settings coming back. */
    fun getShutUpRestoreDelay(): Int = getInt(KEY_SHUT_UP_RESTORE_DELAY, 5)

    fun getShutUpRestoreMode(): RestoreMode =
        RestoreMode.entries.firstOrNull { it.name == getString(KEY_SHUT_UP_RESTORE_MODE) } ?: RestoreMode.AUTOMATIC

    /** The input method id to switch to while a configured app is in front; empty keeps the keyboard. */
    fun getShutUpKeyboard(): String = getString(KEY_SHUT_UP_KEYBOARD).orEmpty()

    fun isShutUpAttemptShizukuRestartEnabled(): Boolean = getBoolean(KEY_SHUT_UP_SHIZUKU_RESTART)

    /** The values Shut-Up! replaced, as "<table>:<name>" to value, until they are restored. */
    fun getShutUpOriginalSettings(): Map<String, String> = runCatching {
        Gson().fromJson<Map<String, String>>(
            getString(KEY_SHUT_UP_ORIGINAL_SETTINGS), object : TypeToken<Map<String, String>>() {}.type
        )
    }.getOrNull().orEmpty()

    fun saveShutUpOriginalSettings(settings: Map<String, String>) =
        putString(KEY_SHUT_UP_ORIGINAL_SETTINGS, Gson().toJson(settings))

    fun getBackGestureAppConfigs(): List<BackGestureAppConfig> = readList(KEY_BACK_GESTURE_APP_CONFIGS)

    fun saveBackGestureAppConfigs(configs: List<BackGestureAppConfig>) =
        putString(KEY_BACK_GESTURE_APP_CONFIGS, Gson().toJson(configs))

    fun getConsciousGateSelectedApps(): List<AppSelection> = readList(KEY_CONSCIOUS_GATE_APPS)

    fun saveConsciousGateSelectedApps(apps: List<AppSelection>) =
        putString(KEY_CONSCIOUS_GATE_APPS, Gson().toJson(apps))

    private inline fun <reified T> readList(key: String): List<T> = runCatching {
        Gson().fromJson<List<T>>(getString(key), TypeToken.getParameterized(List::class.java, T::class.java).type)
    }.getOrNull().orEmpty()

    companion object {
        const val KEY_VOLUME_STEPS_PER_PRESS = "volume_steps_per_press"
        const val KEY_SHUT_UP_CONFIGS = "shut_up_configs"
        const val KEY_SHUT_UP_RESTORE_DELAY = "shut_up_restore_delay"
        const val KEY_SHUT_UP_RESTORE_MODE = "shut_up_restore_mode"
        const val KEY_SHUT_UP_KEYBOARD = "shut_up_keyboard"
        const val KEY_SHUT_UP_SHIZUKU_RESTART = "shut_up_attempt_shizuku_restart"
        const val KEY_SHUT_UP_ORIGINAL_SETTINGS = "shut_up_original_settings"
        const val KEY_BACK_GESTURE_APP_CONFIGS = "back_gesture_app_configs"
        const val KEY_CONSCIOUS_GATE_APPS = "conscious_gate_selected_apps"
        const val KEY_CONSCIOUS_GATE_DELAY = "conscious_gate_delay_seconds"
        const val KEY_CONSCIOUS_GATE_REAPPEAR = "conscious_gate_reappear_minutes"
        const val KEY_CONSCIOUS_GATE_FEEL_EVERY_SECOND = "conscious_gate_feel_every_second"
        const val KEY_CONSCIOUS_GATE_TITLE = "conscious_gate_title"
        const val KEY_CONSCIOUS_GATE_MESSAGE = "conscious_gate_message"
        private const val PREFS_NAME = "essentials_prefs"
        private const val KEY_GITHUB_TOKEN = "github_token"
        private const val KEY_FREEZE_TAGS = "freeze_tags"
    }
}
