/*
 * Posts the user-configured notification of a `SendNotification` action on its own channel, which
 * is registered at most once per process. Title, body and label are each applied only when
 * non-blank, and a non-blank body also gets big-text style so long text can expand. Tapping opens
 * the app's launch activity when one exists. The notification ID is the action's hash code.
 */
package com.qualario.essentials.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import com.qualario.essentials.R
import com.qualario.essentials.domain.diy.Action

/**
 * Posts the notification described by an Automation `SendNotification` action.
 * Best-effort: without the POST_NOTIFICATIONS permission nothing is posted.
 */
object AutomationNotificationPoster {
    private const val CHANNEL_ID = "automation_notifications"
    /**
     * Volatile so that a write on one thread is seen by others. Threads that race past the check
     * may both register the channel, which does not duplicate it.
     */
    @Volatile private var channelCreated = false

    fun post(context: Context, action: Action.SendNotification) {
        if (!PermissionUtils.isPostNotificationsEnabled(context)) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        ensureChannel(context, manager)

        // This is null when the package has no launch activity, and then no content intent is set.
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_name)
            .setAutoCancel(true)
            .setContentIntent(
                launchIntent?.let {
                    PendingIntent.getActivity(
                        context, 0, it,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    )
                }
            )
        // Blank fields are left unset rather than shown as empty text.
        if (action.notificationTitle.isNotBlank()) {
            builder.setContentTitle(action.notificationTitle)
        }
        if (action.body.isNotBlank()) {
            builder.setContentText(action.body)
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(action.body))
        }
        if (action.label.isNotBlank()) {
            builder.setSubText(action.label)
        }

        // Posting an action whose hash code is unchanged replaces its earlier notification instead
        // of adding a new one.
        manager.notify(action.hashCode(), builder.build())
    }

    private fun ensureChannel(context: Context, manager: NotificationManager) {
        if (channelCreated) return
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.automation_notifications_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT
            )
        )
        channelCreated = true
    }
}
