/*
 * Describes another installed app for display and comparison. Fingerprint hashes its signing
 * certificates, shortFingerprint condenses that hash string into a colon-separated form, and label
 * fetches its app name.
 */
package com.qualario.island.sdk

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.security.MessageDigest

object IslandIdentity {

    /**
     * Identifies an app by its signers: hex-encoded SHA-256 of each signature,
     * joined by ",". Null if the package is not installed or signatures cannot
     * be read.
     */
    @Suppress("DEPRECATION")
    fun fingerprint(context: Context, packageName: String): String? = try {
        val pm = context.packageManager
        // API 28 and later read apkContentsSigners from signingInfo. Older releases use the
        // deprecated signatures field instead.
        val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                .signingInfo?.apkContentsSigners
        } else {
            pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
        }
        // An empty signer array gives null, the same as a missing one. Each signer becomes 64
        // lowercase hex characters, because SHA-256 yields 32 bytes.
        signers?.takeIf { it.isNotEmpty() }?.joinToString(",") { sig ->
            MessageDigest.getInstance("SHA-256")
                .digest(sig.toByteArray())
                .joinToString("") { "%02x".format(it) }
        }
    } catch (e: Exception) {
        // Any exception, including a package that is not installed, becomes null instead of
        // propagating.
        null
    }

    /** "AA:BB:CC:DD:..." first eight bytes of the first signer. */
    fun shortFingerprint(fingerprint: String): String =
        fingerprint.substringBefore(',').chunked(2).take(8).joinToString(":").uppercase()

    /** Human label for a package (its app label), or the package name as a fallback. */
    fun label(context: Context, packageName: String): String = try {
        val pm = context.packageManager
        pm.getApplicationInfo(packageName, 0).loadLabel(pm).toString()
    } catch (e: Exception) {
        packageName
    }
}
