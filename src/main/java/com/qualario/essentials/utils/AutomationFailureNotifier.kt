/*
 * Resolves an action's permission keys to `AppPermission` values and reports the ones not yet
 * granted as a notification. Unknown keys, for which `fromKey` yields null, are dropped, and
 * duplicates collapse. Callers get the missing list first and pass it to
 * `notifyMissingPermissions`, which joins the permission titles into a reason string.
 * `notifyFailure` then posts a tappable notification that opens the app's main screen.
 */
package com.qualario.essentials.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.qualario.essentials.R
import com.qualario.essentials.domain.diy.Action
import com.qualario.essentials.domain.model.AppPermission

/**
 * Surfaces automation failure conditions, such as a needed permission that is not granted,
 * as a notification.
 */
object AutomationFailureNotifier {
    private const val CHANNEL_ID = "automations"

    /** Permissions required by [action] that are currently not granted. */
    fun missingPermissions(context: Context, action: Action): List<AppPermission> =
        action.permissions.mapNotNull { key ->
            when {
                // Both shell keys count as one requirement, resolved to whichever backend
                // `ShellUtils` reports enabled. For example, keys ["ROOT", "SHIZUKU"] with root
                // enabled both map to ROOT, and `distinct` leaves one entry.
                key.equals("SHIZUKU", true) ||
                    key.equals("ROOT", true) -> {
                    if (ShellUtils.isRootEnabled(context)) AppPermission.ROOT else AppPermission.SHIZUKU
                }
                else -> AppPermission.fromKey(key)
            }
        }.distinct().filterNot { it.isGranted(context) }

    /**
     * Shows a single notification naming the [missing] permissions the action needed, unless
     * Shizuku is among them.
     */
    fun notifyMissingPermissions(context: Context, action: Action, missing: List<AppPermission>) {
        // If Shizuku is anywhere in the list, no notification is shown, even when other
        // permissions are also missing.
        if (missing.any { it == AppPermission.SHIZUKU }) return
        val names = missing.joinToString { context.getString(it.titleRes) }
        notifyFailure(context, action, context.getString(R.string.automation_failed_missing, names))
    }

    fun notifyFailure(context: Context, action: Action, reason: String) {
        // Without notification permission the failure is dropped silently.
        if (!PermissionUtils.isPostNotificationsEnabled(context)) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Runs on every call; registering an existing channel ID again does not create a
        // duplicate.
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.automation_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT
            )
        )
        val title = context.getString(R.string.automation_failed_title)
        val text = context.getString(R.string.automation_failed_text, context.getString(action.title), reason)

        val intent = AppIconUtil.mainIntent(context).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes every failure notification share one
        // PendingIntent, updated to the latest intent.
        val pendingIntent = PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_name)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        // The ID comes from the action's class name, so a new failure of the same action type
        // replaces the previous notification, while different action types stack.
        manager.notify(action.javaClass.name.hashCode(), notification)
    }
}
