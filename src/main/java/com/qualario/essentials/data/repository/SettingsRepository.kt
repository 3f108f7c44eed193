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
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.qualario.essentials.domain.model.AppSelection
import com.qualario.essentials.domain.model.AppTag
import com.qualario.essentials.domain.model.BackGestureAppConfig
import com.qualario.essentials.domain.model.MapsChannel
import com.qualario.essentials.domain.model.RestoreMode
import com.qualario.essentials.domain.model.ShutUpAppConfig
import com.qualario.essentials.domain.model.SnoozeChannel
import com.qualario.essentials.domain.controller.BackGestureController
import com.qualario.essentials.utils.AutoBackupManager
import com.qualario.essentials.utils.BluetoothBatteryUtils
import com.qualario.essentials.utils.DeviceUtils
import com.qualario.essentials.viewmodels.MainViewModel
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

class SettingsRepository(context: Context) {
    private val appContext: Context = context.applicationContext ?: context

    /** The preferences file itself, for listeners that follow every change. */
    val prefs: SharedPreferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getBoolean(key: String, default: Boolean = false): Boolean = prefs.getBoolean(key, default)

    fun putBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    fun getString(key: String, default: String? = null): String? = prefs.getString(key, default)

    /** A null [value] removes the key. */
    fun putString(key: String, value: String?) {
        prefs.edit().putString(key, value).apply()
    }

    fun getLong(key: String, default: Long = 0L): Long = prefs.getLong(key, default)

    fun getInt(key: String, default: Int = 0): Int = prefs.getInt(key, default)

    fun putInt(key: String, value: Int) {
        prefs.edit().putInt(key, value).apply()
    }

    fun putLong(key: String, value: Long) {
        prefs.edit().putLong(key, value).apply()
    }

    fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) =
        prefs.unregisterOnSharedPreferenceChangeListener(listener)

    // Island: what it shows, its battery colours, the camera it sits around, the brief and the
    // navigation peeks. The island's settings screen writes these keys; the plugins re-read them
    // when one of their keys changes.
    fun contains(key: String): Boolean = prefs.contains(key)
    fun getFloat(key: String, default: Float): Float = prefs.getFloat(key, default)

    val isIslandShowTimeBatteryEnabled: Boolean get() = getBoolean("island_show_time_battery", true)
    val isIslandShowBatteryEnabled: Boolean get() = getBoolean("island_show_battery", true)
    val isIslandBatteryPeekAlertsEnabled: Boolean get() = getBoolean("island_battery_peek_alerts", true)
    val isIslandBatteryPercentageEnabled: Boolean get() = getBoolean("island_battery_percentage", false)
    val isIslandBatteryPercentageConditional: Boolean get() = getBoolean("island_battery_percentage_conditional", false)
    val isIslandBatteryIconConditional: Boolean get() = getBoolean("island_battery_icon_conditional", false)
    val isIslandBatteryOnlyLowEnabled: Boolean get() = getBoolean("island_battery_only_low", false)
    /** "icon" draws the battery as a glyph, anything else as a ring. */
    val islandBatteryStyle: String get() = getString("island_battery_style", "ring") ?: "ring"
    val isIslandBatteryIdleColorEnabled: Boolean get() = getBoolean("island_battery_idle_color_enabled", false)
    val islandBatteryIdleColor: String get() = getString("island_battery_idle_color", "#FFFFFF") ?: "#FFFFFF"
    val duoBatteryLowLevel: Int get() = getInt("duo_battery_low_level", 20)
    val duoBatteryCriticalLevel: Int get() = getInt("duo_battery_critical_level", 10)
    val isDuoBatteryChargingColorEnabled: Boolean get() = getBoolean("duo_battery_charging_color_enabled", true)
    /** A hex colour, or "auto" for the built-in green. */
    val duoBatteryChargingColor: String get() = getString("duo_battery_charging_color", "auto") ?: "auto"
    val isDuoBatteryPowerSaveColorEnabled: Boolean get() = getBoolean("duo_battery_power_save_color_enabled", true)
    val duoBatteryPowerSaveColor: String get() = getString("duo_battery_power_save_color", "#FF9800") ?: "#FF9800"
    val isDuoBatteryLowColorEnabled: Boolean get() = getBoolean("duo_battery_low_color_enabled", true)
    val duoBatteryLowColor: String get() = getString("duo_battery_low_color", "#FFEB3B") ?: "#FFEB3B"
    val isDuoBatteryCriticalColorEnabled: Boolean get() = getBoolean("duo_battery_critical_color_enabled", true)
    val duoBatteryCriticalColor: String get() = getString("duo_battery_critical_color", "#F44336") ?: "#F44336"
    /** How long a peek shows its line. */
    val islandPeekDurationMs: Long get() = getLong("island_peek_duration_ms", 4_000L)
    val isIslandLineStageEnabled: Boolean get() = getBoolean("island_line_stage", true)
    fun isIslandShowHotspotEnabled(): Boolean = getBoolean("island_show_hotspot", true)
    fun isIslandShowGlowEnabled(): Boolean = getBoolean("island_show_glow", true)
    val isIslandShowNavigationEnabled: Boolean get() = getBoolean("island_show_navigation", true)
    val isIslandNavigationPeekAfterExpandEnabled: Boolean get() = getBoolean("island_navigation_peek_after_expand", true)
    /** Metres before a turn at which navigation alerts. */
    val islandNavigationExpandDistance: Int get() = getInt("island_navigation_expand_distance", 200)
    /** "peek" or "expand": what a new instruction does. */
    val islandNavigationOnNew: String get() = getString("island_navigation_on_new", "peek") ?: "peek"
    val isIslandBriefEnabled: Boolean get() = getBoolean("island_brief_enabled", false)
    val islandDevicesBatteryStyle: String get() = getString("island_devices_battery_style", "ring") ?: "ring"
    val isIslandBriefShowAlarmEnabled: Boolean get() = getBoolean("island_brief_show_alarm", true)
    fun getIslandAlarmWindowHours(): Int = getInt("island_alarm_window_hours", 12)
    fun getStatusGlanceCalendarSelectedCalendars(): Collection<String> =
        prefs.getStringSet("status_glance_calendar_selected_calendars", emptySet()) ?: emptySet()
    fun isStatusGlanceCalendarShowAllDayEnabled(): Boolean = getBoolean("status_glance_calendar_show_all_day", true)
    /** The camera circle's size, as a factor of the measured one. */
    val islandCameraSize: Float get() = getFloat("island_camera_size", 1f)
    val islandCutoutGap: Float get() = getFloat("island_cutout_gap", 4f)
    val isIslandKeepOnLandscapeEnabled: Boolean get() = getBoolean("island_keep_on_landscape", false)
    val isIslandAutoDetectEnabled: Boolean get() = getBoolean("island_auto_detect", true)
    /** The camera's centre in percent of the screen's width and height. */
    val islandCameraOffsetX: Float get() = getFloat("island_camera_offset_x", 50f)
    val islandCameraOffsetY: Float get() = getFloat("island_camera_offset_y", 2.5f)
    val islandLandscapeTopSpacing: Float get() = getFloat("island_landscape_top_spacing", 8f)
    /** The status bar icon groups ("clock", "system", "notifications") the island hides. */
    fun getIslandHideIcons(): Set<String> =
        prefs.getStringSet("island_hide_icons", setOf("clock", "system")) ?: emptySet()
    fun setIslandHideIcons(groups: Set<String>) {
        prefs.edit().putStringSet("island_hide_icons", groups).apply()
    }
    /** "left", "right" or "center". */
    val islandCameraPosition: String get() = getString("island_camera_position", "center") ?: "center"

    // island options: what the island's settings screen and its option sheets save. The
    // caffeinate, notification hub and timer items read theirs; the pulse shadow and the preview
    // are kept for the island's drawing.
    fun putFloat(key: String, value: Float) {
        prefs.edit().putFloat(key, value).apply()
    }
    fun setIslandPreviewRingEnabled(enabled: Boolean) = putBoolean("island_preview_ring", enabled)
    /** "auto" lets the island choose its stage; otherwise the stage the preview holds. */
    fun setIslandPreviewStage(stage: String) = putString("island_preview_stage", stage)
    fun isIslandCaffeinateShowTimeEnabled(): Boolean = getBoolean("island_caffeinate_show_time", true)
    fun setIslandCaffeinateShowTimeEnabled(enabled: Boolean) = putBoolean("island_caffeinate_show_time", enabled)
    /** The apps whose timers the island shows when the timer item filters apps. */
    fun getIslandTimersSelectedApps(): List<AppSelection> = readList("island_timers_selected_apps")
    fun saveIslandTimersSelectedApps(apps: List<AppSelection>) =
        putString("island_timers_selected_apps", Gson().toJson(apps))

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
    fun getFreezeTags(): List<AppTag> = readList(KEY_FREEZE_TAGS)

    fun saveFreezeTags(tags: List<AppTag>) = putString(KEY_FREEZE_TAGS, Gson().toJson(tags))

    // ---- app volume ----

    fun isAppVolumeEnabled(): Boolean = getBoolean(MainViewModel.KEY_APP_VOLUME_ENABLED)

    /**
     * Each app's volume level (0 to 1) by package name, saved as JSON; an app without an entry
     * plays at full volume, and unreadable JSON reads as no entries.
     */
    var appVolumeLevels: Map<String, Float>
        get() = runCatching {
            Gson().fromJson<Map<String, Float>>(
                getString(KEY_APP_VOLUME_LEVELS), object : TypeToken<Map<String, Float>>() {}.type
            )
        }.getOrNull().orEmpty()
        set(value) = putString(KEY_APP_VOLUME_LEVELS, Gson().toJson(value))

    // link shortener: the server the link actions sheet shortens links with
    var linkShortenerServer: String
        get() = getString(KEY_LINK_SHORTENER_SERVER)?.takeIf { it.isNotBlank() } ?: DEFAULT_LINK_SHORTENER_SERVER
        set(value) = putString(KEY_LINK_SHORTENER_SERVER, value)

    // ---- screenshot clean-up ----

    val isScreenshotShareCleanupEnabled: Boolean get() = getBoolean(KEY_SCREENSHOT_SHARE_CLEANUP_ENABLED)

    /** Minutes after a share ends before the shared screenshot is trashed; 0 trashes it at once. */
    val screenshotShareCleanupDelayMinutes: Long get() = getInt(KEY_SCREENSHOT_SHARE_CLEANUP_DELAY, 0).toLong()

    fun isScreenshotAutoCleanEnabled(): Boolean = getBoolean(KEY_SCREENSHOT_AUTO_CLEAN_ENABLED)

    /** Days a new screenshot is kept before auto clean trashes it; 7 unless set. */
    fun getScreenshotAutoCleanDays(): Int = getInt(KEY_SCREENSHOT_AUTO_CLEAN_DAYS, 7)

    /** Counts one more cleaned screenshot and adds its [bytes] to the space saved. */
    fun recordScreenshotCleaned(bytes: Long) = prefs.edit()
        .putInt(KEY_SCREENSHOTS_CLEANED_COUNT, getInt(KEY_SCREENSHOTS_CLEANED_COUNT) + 1)
        .putLong(KEY_SCREENSHOTS_CLEANED_BYTES, getLong(KEY_SCREENSHOTS_CLEANED_BYTES) + bytes)
        .apply()

    /** Takes back one cleaned screenshot of [bytes] after an undo, never below zero. */
    fun recordScreenshotRestored(bytes: Long) = prefs.edit()
        .putInt(KEY_SCREENSHOTS_CLEANED_COUNT, (getInt(KEY_SCREENSHOTS_CLEANED_COUNT) - 1).coerceAtLeast(0))
        .putLong(KEY_SCREENSHOTS_CLEANED_BYTES, (getLong(KEY_SCREENSHOTS_CLEANED_BYTES) - bytes).coerceAtLeast(0))
        .apply()

    // ---- settings export and import (backups, the transfer to another phone) ----

    /**
     * Every setting as JSON: `{"settings": {key: {"type": …, "value": …}}}`, the type one of
     * Boolean, Int, Long, Float, String, StringSet so that import restores each value as it was.
     * Tokens and the backup folder (a storage grant of this phone) stay out.
     */
    fun getAllConfigsAsJsonString(): String {
        val settings = JsonObject()
        prefs.all.toSortedMap().forEach { (key, value) ->
            if (key.endsWith("token") || key == AutoBackupManager.KEY_FOLDER || value == null) return@forEach
            val entry = JsonObject()
            entry.addProperty("type", if (value is Set<*>) "StringSet" else value.javaClass.simpleName)
            entry.add("value", Gson().toJsonTree(value))
            settings.add(key, entry)
        }
        return JsonObject().apply { add("settings", settings) }.toString()
    }

    /** Writes [getAllConfigsAsJsonString] to [output]. */
    fun exportConfigs(output: OutputStream) =
        output.writer(Charsets.UTF_8).use { it.write(getAllConfigsAsJsonString()) }

    /**
     * Reads settings written by [exportConfigs]; with [overwrite] a setting already on this phone
     * takes the imported value, without it only settings not set here are added. False, with
     * nothing changed, when the input is not such an export.
     */
    fun importConfigs(input: InputStream, overwrite: Boolean): Boolean {
        val settings = runCatching {
            JsonParser.parseString(input.reader(Charsets.UTF_8).readText()).asJsonObject.getAsJsonObject("settings")
        }.getOrNull() ?: return false
        val editor = prefs.edit()
        for ((key, element) in settings.entrySet()) {
            if (!overwrite && prefs.contains(key)) continue
            val entry = runCatching { element.asJsonObject }.getOrNull() ?: return false
            val value = entry.get("value") ?: return false
            runCatching {
                when (entry.get("type")?.asString) {
                    "Boolean" -> editor.putBoolean(key, value.asBoolean)
                    "Int", "Integer" -> editor.putInt(key, value.asInt)
                    "Long" -> editor.putLong(key, value.asLong)
                    "Float" -> editor.putFloat(key, value.asFloat)
                    "String" -> editor.putString(key, value.asString)
                    "StringSet" -> editor.putStringSet(key, value.asJsonArray.map { it.asString }.toSet())
                    else -> return false
                }
            }.getOrElse { return false }
        }
        return editor.commit()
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

    // ---- batteries widget: its sources and how it draws them ----
    /** Whether each ring shows its level as a number at the top instead of a status badge. */
    fun isBatteryShowPercentageEnabled(): Boolean = getBoolean(KEY_BATTERY_SHOW_PERCENTAGE)

    /** Whether bonded Bluetooth devices with a known level get rings beside the phone. */
    fun isBluetoothDevicesEnabled(): Boolean = getBoolean(KEY_SHOW_BLUETOOTH_DEVICES)

    /** Whether earbuds get one ring per left bud, right bud and case instead of one overall ring. */
    fun isBatterySeparateChannelsEnabled(): Boolean = getBoolean(KEY_BATTERY_SEPARATE_CHANNELS)

    /** The most rings a Batteries widget shows, 8 unless set. */
    fun getBatteryWidgetMaxDevices(): Int = getInt(KEY_BATTERY_WIDGET_MAX_DEVICES, 8)

    /** Stores the last Bluetooth battery readings as JSON, read back by the widget's preview. */
    fun saveBluetoothDevicesBattery(devices: List<BluetoothBatteryUtils.BluetoothDeviceBattery>) {
        putString(KEY_BLUETOOTH_DEVICES_BATTERY, Gson().toJson(devices))
    }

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

    // ---- accessibility service features: volume steps, Shut-Up!, back gesture per app, conscious gate ----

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
    // ---- wallpapers: theme of the wallpaper screens, the always-on-display wallpaper ----

    /** The pitch-black theme setting, sent again each time it changes. */
    fun isPitchBlackThemeEnabled(): Flow<Boolean> = callbackFlow {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == MainViewModel.KEY_PITCH_BLACK_THEME) trySend(getBoolean(key))
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        trySend(getBoolean(MainViewModel.KEY_PITCH_BLACK_THEME))
        awaitClose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    /** Records whether the always-on-display shows the custom image instead of the wallpaper. */
    fun setAodWallpaperCustomImage(enabled: Boolean) = putBoolean(KEY_AOD_WALLPAPER_CUSTOM_IMAGE, enabled)

    companion object {
        const val KEY_AOD_WALLPAPER_CUSTOM_IMAGE = "aod_wallpaper_custom_image"
        private const val PREFS_NAME = "essentials_prefs"
        private const val KEY_GITHUB_TOKEN = "github_token"
        private const val KEY_SNOOZE_CHANNELS = "snooze_channels"
        private const val KEY_MAPS_CHANNELS = "maps_channels"
        const val KEY_FREEZE_TAGS = "freeze_tags"
        const val KEY_APP_VOLUME_LEVELS = "app_volume_levels"
        // link shortener
        private const val KEY_LINK_SHORTENER_SERVER = "link_shortener_server"
        private const val DEFAULT_LINK_SHORTENER_SERVER = "https://shortener.example"
        const val KEY_SCREENSHOT_SHARE_CLEANUP_ENABLED = "screenshot_share_cleanup_enabled"
        const val KEY_SCREENSHOT_SHARE_CLEANUP_DELAY = "screenshot_share_cleanup_delay"
        const val KEY_SCREENSHOT_AUTO_CLEAN_ENABLED = "screenshot_auto_clean_enabled"
        const val KEY_SCREENSHOT_AUTO_CLEAN_DAYS = "screenshot_auto_clean_days"
        const val KEY_SCREENSHOTS_CLEANED_COUNT = "screenshots_cleaned_count"
        const val KEY_SCREENSHOTS_CLEANED_BYTES = "screenshots_cleaned_bytes"
        const val KEY_BATTERY_SHOW_PERCENTAGE = "battery_show_percentage"
        const val KEY_SHOW_BLUETOOTH_DEVICES = "show_bluetooth_devices"
        const val KEY_BATTERY_SEPARATE_CHANNELS = "battery_separate_channels"
        const val KEY_BATTERY_WIDGET_MAX_DEVICES = "battery_widget_max_devices"
        const val KEY_BLUETOOTH_DEVICES_BATTERY = "bluetooth_devices_battery"
        private const val KEY_PIXEL_SEARCHBAR_TYPE = "pixel_searchbar_type"
        private const val KEY_PIXEL_SEARCHBAR_TAP_ACTION = "pixel_searchbar_tap_action_enabled"
        private const val KEY_PIXEL_SEARCHBAR_PADDING_H = "pixel_searchbar_widget_padding_h"
        private const val KEY_PIXEL_SEARCHBAR_PADDING_V = "pixel_searchbar_widget_padding_v"
        private const val KEY_PIXEL_SEARCHBAR_DATE_FORMAT = "pixel_searchbar_date_format"
        private const val KEY_PIXEL_SEARCHBAR_PILL = "pixel_searchbar_background_pill"
        private const val KEY_PIXEL_SEARCHBAR_MUSIC_TITLE = "pixel_searchbar_music_title"
        private const val KEY_PIXEL_SEARCHBAR_MUSIC_ARTIST = "pixel_searchbar_music_artist"
        private const val KEY_PIXEL_SEARCHBAR_WIDGET_PROVIDER = "pixel_searchbar_widget_provider"
        private const val DEFAULT_DATE_FORMAT = "EEEE, MMM d"
        const val KEY_VOLUME_STEPS_PER_PRESS = "volume_steps_per_press"
        const val KEY_SHUT_UP_CONFIGS = "shut_up_configs"
        const val KEY_SHUT_UP_RESTORE_DELAY = "shut_up_restore_delay"
        const val KEY_SHUT_UP_RESTORE_MODE = "shut_up_restore_mode"
        const val KEY_SHUT_UP_KEYBOARD = "shut_up_keyboard"
        const val KEY_SHUT_UP_SHIZUKU_RESTART = "shut_up_attempt_shizuku_restart"
        const val KEY_SHUT_UP_ORIGINAL_SETTINGS = "shut_up_original_settings"
        const val KEY_BACK_GESTURE_APP_CONFIGS = "back_gesture_app_configs"
        // island options
        const val KEY_ISLAND_TIMERS_SCREEN_RECORDER = "island_timers_show_screen_recorder"
        const val KEY_ISLAND_TIMERS_FILTER_APPS = "island_timers_filter_apps"
        const val KEY_ISLAND_NOTIF_HUB_ORDER = "island_notif_hub_order"
        const val KEY_ISLAND_NOTIF_HUB_INCLUDE_SILENT = "island_notif_hub_include_silent"
        const val KEY_ISLAND_NOTIF_HUB_GROUP_BY_APPS = "island_notif_hub_group_by_apps"
        const val KEY_ISLAND_NOTIF_HUB_CHAT_PICTURES = "island_notif_hub_prefer_chat_pictures"
        const val KEY_ISLAND_NOTIF_HUB_ICONS = "island_notif_hub_icons"
        const val KEY_ISLAND_NOTIF_HUB_OVERFLOW = "island_notif_hub_overflow"
        const val KEY_ISLAND_PULSE_SHADOW_SIZE = "island_pulse_shadow_size"
        const val KEY_ISLAND_PULSE_SHADOW_Y_SHIFT = "island_pulse_shadow_y_shift"
        const val KEY_ISLAND_PULSE_SHADOW_SPREAD = "island_pulse_shadow_spread"
        const val KEY_ISLAND_PULSE_SHADOW_DURATION_MS = "island_pulse_shadow_duration_ms"

        const val KEY_CONSCIOUS_GATE_APPS = "conscious_gate_selected_apps"
        const val KEY_CONSCIOUS_GATE_DELAY = "conscious_gate_delay_seconds"
        const val KEY_CONSCIOUS_GATE_REAPPEAR = "conscious_gate_reappear_minutes"
        const val KEY_CONSCIOUS_GATE_FEEL_EVERY_SECOND = "conscious_gate_feel_every_second"
        const val KEY_CONSCIOUS_GATE_TITLE = "conscious_gate_title"
        const val KEY_CONSCIOUS_GATE_MESSAGE = "conscious_gate_message"
    }
}
