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
import com.qualario.essentials.domain.model.AppTag
import com.qualario.essentials.domain.model.MapsChannel
import com.qualario.essentials.domain.model.SnoozeChannel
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

    // ---- device features: the notification channels seen for snoozing and maps power saving ----

    /** The system notification channels seen so far, with the user's choice; empty when none. */
    fun getSnoozeChannels(): List<SnoozeChannel> = readList(KEY_SNOOZE_CHANNELS)

    fun saveSnoozeChannels(channels: List<SnoozeChannel>) = putString(KEY_SNOOZE_CHANNELS, Gson().toJson(channels))

    /** The Maps notification channels seen so far, with the user's choice; empty when none. */
    fun getMapsChannels(): List<MapsChannel> = readList(KEY_MAPS_CHANNELS)

    fun saveMapsChannels(channels: List<MapsChannel>) = putString(KEY_MAPS_CHANNELS, Gson().toJson(channels))

    private inline fun <reified T> readList(key: String): List<T> = runCatching {
        Gson().fromJson<List<T>>(getString(key), TypeToken.getParameterized(List::class.java, T::class.java).type)
    }.getOrNull().orEmpty()

    private companion object {
        const val KEY_SNOOZE_CHANNELS = "snooze_channels"
        const val KEY_MAPS_CHANNELS = "maps_channels"
        const val PREFS_NAME = "essentials_prefs"
        const val KEY_GITHUB_TOKEN = "github_token"
        const val KEY_FREEZE_TAGS = "freeze_tags"
    }
}
