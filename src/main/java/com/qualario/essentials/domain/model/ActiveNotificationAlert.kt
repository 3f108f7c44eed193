/*
 * Immutable snapshot of one notification alert. Only the first six fields are required; every
 * later field has a default.
 */
package com.qualario.essentials.domain.model

import android.app.PendingIntent
import android.graphics.Bitmap

/**
 * timestamp's default runs at each construction, while copy() keeps the existing value unless it
 * is passed in again.
 */
data class ActiveNotificationAlert(
    val key: String,
    val packageName: String,
    val title: String,
    val text: String,
    val icon: Bitmap?,
    val contentIntent: PendingIntent?,
    val timestamp: Long = System.currentTimeMillis(),
    val appColor: Int? = null,
    val senderName: String? = null,
    val appName: String? = null,
    val appIcon: Bitmap? = null,
    val actions: List<NotificationActionItem> = emptyList(),
    val chatIcon: Bitmap? = null,
    val isSilent: Boolean = false,
    val blockedByDnd: Boolean = false,
    val otpCode: String? = null,
    val ongoing: Boolean = false,
    val isConversation: Boolean = false,
    val hubOnly: Boolean = false
)
