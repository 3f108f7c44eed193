/*
 * The app's settings store, backed by the SharedPreferences file "essentials_prefs" (the same file
 * the tiles and the watch entries open directly). Every instance reads and writes the same file,
 * so a value put through one instance is read back by any other, also after a restart. Writes
 * use apply(): the new value is visible at once and reaches disk in the background.
 */
package com.qualario.essentials.data.repository

import android.content.Context
import android.content.SharedPreferences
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

    // search bar widget: its style and what each style shows
    /** The widget style: "empty", "date", "music", "widget", else the default search pill. */
    fun getPixelSearchbarType(): String = prefs.getString(KEY_PIXEL_SEARCHBAR_TYPE, "default") ?: "default"

    fun setPixelSearchbarType(type: String) = putString(KEY_PIXEL_SEARCHBAR_TYPE, type)

    /** Whether a tap runs the search bar automations (PixelSearchbarTapActivity) instead of searching. */
    fun getPixelSearchbarTapActionEnabled(): Boolean = getBoolean(KEY_PIXEL_SEARCHBAR_TAP_ACTION)

    fun setPixelSearchbarTapActionEnabled(enabled: Boolean) = putBoolean(KEY_PIXEL_SEARCHBAR_TAP_ACTION, enabled)

    /** Horizontal and vertical padding of the widget content, in dp. */
    fun getPixelSearchbarWidgetPaddingH(): Int = prefs.getInt(KEY_PIXEL_SEARCHBAR_PADDING_H, 0)

    fun getPixelSearchbarWidgetPaddingV(): Int = prefs.getInt(KEY_PIXEL_SEARCHBAR_PADDING_V, 0)

    /** The SimpleDateFormat pattern of the date style. */
    fun getPixelSearchbarDateFormat(): String =
        prefs.getString(KEY_PIXEL_SEARCHBAR_DATE_FORMAT, DEFAULT_DATE_FORMAT) ?: DEFAULT_DATE_FORMAT

    fun setPixelSearchbarDateFormat(pattern: String) = putString(KEY_PIXEL_SEARCHBAR_DATE_FORMAT, pattern)

    /** Whether the date style draws its pill behind the text. */
    fun getPixelSearchbarBackgroundPill(): Boolean = getBoolean(KEY_PIXEL_SEARCHBAR_PILL, true)

    fun setPixelSearchbarBackgroundPill(enabled: Boolean) = putBoolean(KEY_PIXEL_SEARCHBAR_PILL, enabled)

    /** The track the music style shows; empty when nothing plays. */
    fun getPixelSearchbarMusicTitle(): String = getString(KEY_PIXEL_SEARCHBAR_MUSIC_TITLE).orEmpty()

    fun getPixelSearchbarMusicArtist(): String = getString(KEY_PIXEL_SEARCHBAR_MUSIC_ARTIST).orEmpty()

    fun setPixelSearchbarMusic(title: String, artist: String) {
        prefs.edit().putString(KEY_PIXEL_SEARCHBAR_MUSIC_TITLE, title).putString(KEY_PIXEL_SEARCHBAR_MUSIC_ARTIST, artist).apply()
    }

    /** The flattened ComponentName of the app widget the widget style mirrors, or null. */
    fun getPixelSearchbarWidgetProvider(): String? = getString(KEY_PIXEL_SEARCHBAR_WIDGET_PROVIDER)

    fun setPixelSearchbarWidgetProvider(provider: String) = putString(KEY_PIXEL_SEARCHBAR_WIDGET_PROVIDER, provider)

    /** The back gesture sensitivity, with its overrides kept in these settings. */
    val backGesture: BackGestureController by lazy {
        BackGestureController(SecureSettingsBackGestureStore(appContext, this))
    }

    private companion object {
        const val PREFS_NAME = "essentials_prefs"
        const val KEY_GITHUB_TOKEN = "github_token"
        const val KEY_PIXEL_SEARCHBAR_TYPE = "pixel_searchbar_type"
        const val KEY_PIXEL_SEARCHBAR_TAP_ACTION = "pixel_searchbar_tap_action_enabled"
        const val KEY_PIXEL_SEARCHBAR_PADDING_H = "pixel_searchbar_widget_padding_h"
        const val KEY_PIXEL_SEARCHBAR_PADDING_V = "pixel_searchbar_widget_padding_v"
        const val KEY_PIXEL_SEARCHBAR_DATE_FORMAT = "pixel_searchbar_date_format"
        const val KEY_PIXEL_SEARCHBAR_PILL = "pixel_searchbar_background_pill"
        const val KEY_PIXEL_SEARCHBAR_MUSIC_TITLE = "pixel_searchbar_music_title"
        const val KEY_PIXEL_SEARCHBAR_MUSIC_ARTIST = "pixel_searchbar_music_artist"
        const val KEY_PIXEL_SEARCHBAR_WIDGET_PROVIDER = "pixel_searchbar_widget_provider"
        const val DEFAULT_DATE_FORMAT = "EEEE, MMM d"
    }
}
