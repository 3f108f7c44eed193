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
import com.qualario.essentials.domain.model.AppTag
import com.qualario.essentials.domain.controller.BackGestureController
import com.qualario.essentials.utils.AutoBackupManager
import com.qualario.essentials.utils.DeviceUtils
import com.qualario.essentials.viewmodels.MainViewModel
import java.io.InputStream
import java.io.OutputStream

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

    fun getInt(key: String, default: Int = 0): Int = prefs.getInt(key, default)

    fun putInt(key: String, value: Int) {
        prefs.edit().putInt(key, value).apply()
    }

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

    /** The back gesture sensitivity, with its overrides kept in these settings. */
    val backGesture: BackGestureController by lazy {
        BackGestureController(SecureSettingsBackGestureStore(appContext, this))
    }

    companion object {
        private const val PREFS_NAME = "essentials_prefs"
        private const val KEY_GITHUB_TOKEN = "github_token"
        const val KEY_FREEZE_TAGS = "freeze_tags"
        const val KEY_APP_VOLUME_LEVELS = "app_volume_levels"
        const val KEY_SCREENSHOT_SHARE_CLEANUP_ENABLED = "screenshot_share_cleanup_enabled"
        const val KEY_SCREENSHOT_SHARE_CLEANUP_DELAY = "screenshot_share_cleanup_delay"
        const val KEY_SCREENSHOT_AUTO_CLEAN_ENABLED = "screenshot_auto_clean_enabled"
        const val KEY_SCREENSHOT_AUTO_CLEAN_DAYS = "screenshot_auto_clean_days"
        const val KEY_SCREENSHOTS_CLEANED_COUNT = "screenshots_cleaned_count"
        const val KEY_SCREENSHOTS_CLEANED_BYTES = "screenshots_cleaned_bytes"
    }
}
