/*
 * Freezes and unfreezes apps through the privileged shell (ShellUtils: Shizuku or root). In
 * FREEZE mode an app is disabled for user 0 (`pm disable-user`) and enabled again (`pm enable`);
 * in SUSPEND mode it is suspended (`pm suspend`) and unsuspended (`pm unsuspend`). Whether an app
 * is frozen is always read back from PackageManager, never remembered. The picked apps are a list
 * of AppSelection saved in the settings store: every picked app is on the manual list, and those
 * switched on (isEnabled) are also on the automatic list. The calls block on the shell, so callers
 * run them off the main thread. The list can be exported to a JSON file and imported back from one.
 */
package com.qualario.essentials.utils

import android.content.Context
import android.content.pm.PackageManager
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.domain.model.AppSelection
import com.qualario.essentials.domain.model.FreezeMode
import java.io.InputStream
import java.io.OutputStream

object FreezeManager {
    /** Settings key of the picked apps, a JSON list of AppSelection. */
    const val KEY_FREEZE_SELECTED_APPS = "freeze_selected_apps"

    /** Settings key of the FreezeMode name; FREEZE when unset. */
    const val KEY_FREEZE_MODE = "freeze_mode"

    /** The picked apps, in the saved order; empty when none are saved or the list can't be read. */
    fun getSelectedApps(context: Context): List<AppSelection> {
        val json = SettingsRepository(context).getString(KEY_FREEZE_SELECTED_APPS) ?: return emptyList()
        return runCatching {
            Gson().fromJson<List<AppSelection>>(json, object : TypeToken<List<AppSelection>>() {}.type)
        }.getOrNull().orEmpty()
    }

    fun saveSelectedApps(context: Context, apps: List<AppSelection>) =
        SettingsRepository(context).putString(KEY_FREEZE_SELECTED_APPS, Gson().toJson(apps))

    /** Writes the picked apps to [output] as a JSON list of AppSelection. */
    fun exportList(context: Context, output: OutputStream) =
        output.writer().use { it.write(Gson().toJson(getSelectedApps(context))) }

    /**
     * Replaces the picked apps with the JSON list read from [input]; false, leaving the list as it
     * was, when the file holds no such list.
     */
    fun importList(context: Context, input: InputStream): Boolean {
        val apps = try {
            Gson().fromJson<List<AppSelection>?>(input.reader().readText(), object : TypeToken<List<AppSelection>>() {}.type)
        } catch (e: JsonParseException) {
            null
        }
        if (apps == null || apps.any { (it.packageName as String?).isNullOrEmpty() }) return false
        saveSelectedApps(context, apps)
        return true
    }

    fun getFreezeMode(context: Context): FreezeMode =
        FreezeMode.entries.firstOrNull { it.name == SettingsRepository(context).getString(KEY_FREEZE_MODE) }
            ?: FreezeMode.FREEZE

    /**
     * True when [packageName] is disabled (FREEZE mode) or suspended (SUSPEND mode); false when it
     * is not installed.
     */
    fun isAppFrozen(context: Context, packageName: String): Boolean = runCatching {
        val pm = context.packageManager
        when (getFreezeMode(context)) {
            FreezeMode.FREEZE -> !pm.getApplicationInfo(packageName, 0).enabled
            FreezeMode.SUSPEND -> pm.isPackageSuspended(packageName)
        }
    }.getOrElse { e -> if (e is PackageManager.NameNotFoundException) false else throw e }

    /** Freezes [packageName] in the current mode; true when the shell ran the command. */
    fun freezeApp(context: Context, packageName: String): Boolean =
        ShellUtils.runCommand(
            context,
            when (getFreezeMode(context)) {
                FreezeMode.FREEZE -> "pm disable-user --user 0 ${shellQuote(packageName)}"
                FreezeMode.SUSPEND -> "pm suspend ${shellQuote(packageName)}"
            }
        )

    /** Unfreezes [packageName] in the current mode; true when the shell ran the command. */
    fun unfreezeApp(context: Context, packageName: String): Boolean =
        ShellUtils.runCommand(
            context,
            when (getFreezeMode(context)) {
                FreezeMode.FREEZE -> "pm enable ${shellQuote(packageName)}"
                FreezeMode.SUSPEND -> "pm unsuspend ${shellQuote(packageName)}"
            }
        )

    /** Wraps [value] in single quotes so the shell passes it as one literal argument. */
    private fun shellQuote(value: String): String = "'" + value.replace("'", "'\\''") + "'"

    /** Freezes the automatic list: the picked apps that are switched on. */
    fun freezeAll(context: Context) {
        getSelectedApps(context).filter { it.isEnabled }.forEach { freezeApp(context, it.packageName) }
    }

    /** Unfreezes the automatic list: the picked apps that are switched on. */
    fun unfreezeAll(context: Context) {
        getSelectedApps(context).filter { it.isEnabled }.forEach { unfreezeApp(context, it.packageName) }
    }

    /** Freezes the manual list: every picked app. */
    fun freezeAllManual(context: Context) {
        getSelectedApps(context).forEach { freezeApp(context, it.packageName) }
    }

    /** Unfreezes the manual list: every picked app. */
    fun unfreezeAllManual(context: Context) {
        getSelectedApps(context).forEach { unfreezeApp(context, it.packageName) }
    }
}
