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

    // Island: what it shows, its battery colours, the camera it sits around, the brief and the
    // navigation peeks. The island's settings screen writes these keys; the plugins re-read them
    // when one of their keys changes.
    fun contains(key: String): Boolean = prefs.contains(key)
    fun getInt(key: String, default: Int): Int = prefs.getInt(key, default)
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

    /** The GitHub token the user signed in with, or null when signed out. */
    fun getGitHubToken(): String? = prefs.getString(KEY_GITHUB_TOKEN, null)

    /**
     * On a phone that doesn't let apps drive the flashlight, switches flashlight pulse off, so a
     * stored switch never keeps running a feature the device can't serve.
     */
    fun syncTorchRestriction() {
        if (DeviceUtils.isTorchRestrictedDevice()) putBoolean(MainViewModel.KEY_FLASHLIGHT_PULSE_ENABLED, false)
    }

    /** The back gesture sensitivity, with its overrides kept in these settings. */
    val backGesture: BackGestureController by lazy {
        BackGestureController(SecureSettingsBackGestureStore(appContext, this))
    }

    private companion object {
        const val PREFS_NAME = "essentials_prefs"
        const val KEY_GITHUB_TOKEN = "github_token"
    }
}
