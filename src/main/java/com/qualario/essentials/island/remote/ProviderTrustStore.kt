/*
 * Keeps provider trust and per-provider display options as JSON strings in SettingsRepository: one
 * package-to-fingerprint map, plus three package sets under separate keys. Nothing is cached.
 * Every read parses the stored string again. Every write reads the current value, applies one
 * change and writes the whole value back. Verification compares a freshly read fingerprint with
 * the pinned one, so a package whose signature changes stops verifying with no change to the
 * store. An empty collection is passed to putString as null rather than as an empty JSON value.
 */
package com.qualario.essentials.island.remote

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.island.sdk.IslandIdentity
import java.lang.reflect.Type

/**
 * Remote Island providers the user has enabled, each pinned to the signing fingerprint
 * read when it was enabled.
 *
 * A provider counts as verified only while the fingerprint of the installed package still
 * matches the pinned one.
 *
 * Enabled entries map `package -> fingerprint`.
 */
class ProviderTrustStore(private val settings: SettingsRepository) {

    private val gson = Gson()
    /**
     * Captured once so Gson can rebuild a Map<String, String> despite generic type erasure.
     */
    private val type: Type = object : TypeToken<Map<String, String>>() {}.type

    /** Enabled packages with their pinned fingerprint; empty when nothing is stored or it can't be parsed. */
    fun trusted(): Map<String, String> =
        settings.getString("island_providers")
            ?.let { raw -> runCatching { gson.fromJson<Map<String, String>>(raw, type) }.getOrNull() }
            ?: emptyMap()

    /**
     * Only checks that an entry exists, not its fingerprint, so a package whose signature changed
     * is still enabled but no longer verified.
     */
    fun isEnabled(packageName: String): Boolean = trusted().containsKey(packageName)

    /** True when the package is enabled and its current fingerprint matches the pinned one. */
    fun isVerified(context: Context, packageName: String): Boolean {
        val approved = trusted()[packageName] ?: return false
        // An unreadable fingerprint comes back as null, which never equals the pinned string, so
        // the result is false.
        return fingerprint(context, packageName) == approved
    }

    /** Pins the package at its current fingerprint; false when no fingerprint can be read. */
    fun enable(context: Context, packageName: String): Boolean {
        val fingerprint = fingerprint(context, packageName) ?: return false
        // Adding a package that is already present replaces its entry, so enabling it again
        // re-pins it at its current fingerprint.
        save(trusted() + (packageName to fingerprint))
        return true
    }

    fun disable(packageName: String) {
        // Removing a package that isn't stored still rewrites the map unchanged. Removing the last
        // entry goes through save as an empty map.
        save(trusted() - packageName)
    }

    /** Providers hidden from the Island. */
    fun hiddenFromIsland(): Set<String> = packages("island_providers_hidden")

    fun isHiddenFromIsland(packageName: String): Boolean = packageName in hiddenFromIsland()

    fun setHiddenFromIsland(packageName: String, hidden: Boolean) =
        setPackage("island_providers_hidden", packageName, hidden)

    fun launcherOnly(): Set<String> = packages("island_providers_launcher_only")

    fun setLauncherOnly(packageName: String, on: Boolean) =
        setPackage("island_providers_launcher_only", packageName, on)

    /** Providers hidden while the device is locked. */
    fun hideWhenLocked(): Set<String> = packages("island_providers_hide_locked")

    fun setHideWhenLocked(packageName: String, on: Boolean) =
        setPackage("island_providers_hide_locked", packageName, on)

    /**
     * A missing key or unparsable JSON gives an empty set, and repeated names in the stored list
     * collapse into one.
     */
    private fun packages(key: String): Set<String> =
        settings.getString(key)
            ?.let { raw ->
                runCatching {
                    gson.fromJson<List<String>>(raw, object : TypeToken<List<String>>() {}.type)
                }.getOrNull()
            }
            .orEmpty()
            .toSet()

    private fun setPackage(key: String, packageName: String, on: Boolean) {
        val current = packages(key)
        // For example, with current {a}, turning b on gives {a, b}, and turning a off gives {},
        // which is then stored as null.
        val next = if (on) current + packageName else current - packageName
        settings.putString(key, next.takeIf { it.isNotEmpty() }?.let(gson::toJson))
    }

    private fun save(map: Map<String, String>) {
        // Storing null for an empty map means trusted() falls back to emptyMap() on the next read.
        settings.putString("island_providers", map.takeIf { it.isNotEmpty() }?.let(gson::toJson))
    }

    private fun fingerprint(context: Context, packageName: String): String? =
        IslandIdentity.fingerprint(context, packageName)
}
