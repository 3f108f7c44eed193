/*
 * Stores host-side publisher grants in a private SharedPreferences file, one entry per package
 * name whose value is the signing fingerprint pinned at grant time. grant and revoke write
 * asynchronously through apply, granted reads every string entry back as a map, and isAuthorized
 * compares the stored pin with the fingerprint IslandIdentity reports for the package now, so
 * authorization holds only while those two values are equal.
 */
package com.qualario.island.sdk

import android.content.Context
import android.content.SharedPreferences

/**
 * Host side: the persisted record of which publishers were authorized, keyed by package
 * and pinned to a signing fingerprint.
 */
class HostGrantStore(context: Context) {

    private val appContext: Context = context.applicationContext
    private val prefs: SharedPreferences =
        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Record an authorization for [packageName], pinned to the given [fingerprint]. */
    fun grant(packageName: String, fingerprint: String) {
        prefs.edit().putString(packageName, fingerprint).apply()
    }

    /** Revoke any recorded authorization for [packageName]. */
    fun revoke(packageName: String) {
        prefs.edit().remove(packageName).apply()
    }

    /** All recorded authorizations as package -> pinned fingerprint. */
    fun granted(): Map<String, String> =
        prefs.all.mapNotNull { (key, value) -> (value as? String)?.let { key to it } }.toMap()

    /**
     * Whether [packageName]'s current signing fingerprint matches the pin recorded at grant
     * time. False if it was never granted or if the fingerprints disagree.
     */
    fun isAuthorized(packageName: String): Boolean {
        // A package with no entry returns false at once, without looking up any fingerprint.
        val pinned = prefs.getString(packageName, null) ?: return false
        return IslandIdentity.fingerprint(appContext, packageName) == pinned
    }

    private companion object {
        const val PREFS = "island_host_grants"
    }
}
