/*
 * Holds one navigation notification's key, package, text parts, maneuver image, tap and exit
 * intents, and post time.
 */
package com.qualario.essentials.domain.model

import android.app.PendingIntent
import android.graphics.Bitmap

data class NavigationNotificationData(
    val key: String,
    val packageName: String,
    val instruction: String?,
    val distance: String?,
    val eta: String?,
    val maneuver: Bitmap?,
    val contentIntent: PendingIntent?,
    val exitIntent: PendingIntent?,
    val postTime: Long
)
