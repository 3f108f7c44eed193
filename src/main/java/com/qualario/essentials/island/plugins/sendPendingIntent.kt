/*
 * Sends a notification's PendingIntent on behalf of the island. Returns false when there is none
 * or it was cancelled, so the caller can fall back (for instance to opening the app).
 */
package com.qualario.essentials.island.plugins

import android.app.ActivityOptions
import android.app.PendingIntent
import android.content.Context
import android.os.Build

fun sendPendingIntent(context: Context, pi: PendingIntent?): Boolean {
    if (pi == null) return false
    return try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val options = ActivityOptions.makeBasic().setPendingIntentBackgroundActivityStartMode(
                ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
            )
            pi.send(context, 0, null, null, null, null, options.toBundle())
        } else {
            pi.send()
        }
        true
    } catch (_: PendingIntent.CanceledException) {
        false
    }
}
