/*
 * One button of a notification, as the notification listener reads it: its label and whether it
 * is a quick reply (the button takes typed text).
 */
package com.qualario.essentials.domain.model

data class NotificationActionItem(
    val title: String,
    val isQuickReply: Boolean
)
