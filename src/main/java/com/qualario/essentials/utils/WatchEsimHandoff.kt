/*
 * parse checks an LPA activation code string and wraps it. isCompanionAvailable tests whether the
 * companion activity exists and can be launched. createIntent builds a view intent carrying the
 * code. createIntent does no availability check itself, so isCompanionAvailable is the check to
 * make before starting it.
 */
package com.qualario.essentials.utils

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.net.URI

/** Hands off an [EsimActivationCode] to the Wear OS companion app. */
object WatchEsimHandoff {

    const val COMPANION_PACKAGE = "com.google.android.apps.wear.companion"

    private const val COMPANION_ACTIVITY =
        "com.google.android.apps.wear.companion.core.application.RootActivity"

    // [LPA:]1$address$matching-id[$oid][$1]
    private val FORMAT =
        Regex("^(?:LPA:)?(1\\$([0-9a-zA-Z%*+\\-./:]+)\\$([0-9A-Z\\-]*)(?:\\$([0-9.]*))?(?:\\$(1))?)$")

    /**
     * Group 1 is the code without the LPA: prefix, group 2 is the address and group 5 is the
     * optional trailing flag. For "LPA:1$host$AB-12$$1", group 1 is "1$host$AB-12$$1" and group 5
     * is "1".
     */
    fun parse(input: String?): EsimActivationCode? {
        val raw = input?.trim().orEmpty()
        // 259 is 255 plus the four characters of "LPA:". The code itself is checked against 255
        // once the prefix is stripped.
        if (raw.isEmpty() || raw.length > 259) return null
        val match = FORMAT.matchEntire(raw) ?: return null
        val activationCode = match.groupValues[1]
        if (activationCode.length > 255) return null
        val address = match.groupValues[2]
        // The address is parsed as the authority of an https URI, so it must be a bare host with
        // an optional port. User info, a path, a query or a fragment rejects it, and any parse
        // exception becomes null.
        val uri = runCatching { URI("https://$address") }.getOrNull() ?: return null
        if (uri.host == null || uri.userInfo != null ||
            !uri.rawPath.isNullOrEmpty() || uri.rawQuery != null ||
            uri.rawFragment != null || uri.port > 65535
        ) return null
        return EsimActivationCode(
            raw,
            address,
            match.groupValues[5] == "1"
        )
    }

    fun isCompanionAvailable(context: Context): Boolean {
        return runCatching {
            val component = ComponentName(COMPANION_PACKAGE, COMPANION_ACTIVITY)
            val activity = context.packageManager.getActivityInfo(component, 0)
            // Any lookup failure, such as the package being absent, yields false. The activity
            // must be exported, and both it and its application must be enabled.
            activity.exported &&
                activity.enabled &&
                activity.applicationInfo?.enabled == true
        }.getOrDefault(false)
    }

    /**
     * The code travels as a query parameter of a navigation URI. setComponent pins the intent to
     * the companion activity instead of letting the system resolve the link, and NEW_TASK lets a
     * non-activity context start it.
     */
    fun createIntent(code: EsimActivationCode): Intent {
        val uri = Uri.Builder()
            .scheme("https")
            .authority("madeby.google.com")
            .path("/wear-companion/navigation")
            .appendQueryParameter("dest", "esim_download")
            .appendQueryParameter("activationCode", code.payload)
            .appendQueryParameter("carrier", "Watch plan")
            .build()

        return Intent(Intent.ACTION_VIEW, uri)
            .setComponent(ComponentName(COMPANION_PACKAGE, COMPANION_ACTIVITY))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
