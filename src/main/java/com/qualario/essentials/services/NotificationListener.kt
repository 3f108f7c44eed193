/*
 * The app's notification listener. Once the user grants notification access, the system binds
 * it and reports every notification posted or removed. Each posted notification of another app
 * is turned into an ActiveNotificationAlert (its package, title, text, tap action, app name and
 * buttons)
 * and handed to the alert listeners registered in the companion, such as the automation module
 * for notification triggers; each removal is reported by its key. The app's own notifications
 * are not reported, so an automation that posts a notification cannot start itself again.
 * Listeners are called on the main thread, in no particular order.
 */
package com.qualario.essentials.services

import android.app.Notification
import android.content.pm.PackageManager
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.qualario.essentials.domain.model.ActiveNotificationAlert
import com.qualario.essentials.domain.model.NotificationActionItem
import java.util.concurrent.CopyOnWriteArraySet

class NotificationListener : NotificationListenerService() {

    /** Hears the notifications of other apps while registered. */
    interface NotificationAlertListener {
        fun onNotificationAlertPosted(alert: ActiveNotificationAlert)
        fun onNotificationAlertRemoved(key: String)
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        if (sbn.packageName == packageName) return
        val alert = toAlert(sbn)
        alertListeners.forEach { it.onNotificationAlertPosted(alert) }
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification) {
        if (sbn.packageName == packageName) return
        alertListeners.forEach { it.onNotificationAlertRemoved(sbn.key) }
    }

    private fun toAlert(sbn: StatusBarNotification): ActiveNotificationAlert {
        val notification = sbn.notification
        val extras = notification.extras
        val text = extras.getCharSequence(Notification.EXTRA_BIG_TEXT)
            ?: extras.getCharSequence(Notification.EXTRA_TEXT)
        return ActiveNotificationAlert(
            key = sbn.key,
            packageName = sbn.packageName,
            title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty(),
            text = text?.toString().orEmpty(),
            icon = null,
            contentIntent = notification.contentIntent,
            timestamp = sbn.postTime,
            appName = appName(sbn.packageName),
            actions = notification.actions.orEmpty().map {
                NotificationActionItem(it.title?.toString().orEmpty(), !it.remoteInputs.isNullOrEmpty())
            },
            ongoing = sbn.isOngoing
        )
    }

    private fun appName(packageName: String): String? = try {
        packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString()
    } catch (_: PackageManager.NameNotFoundException) {
        null
    }

    companion object {
        private val alertListeners = CopyOnWriteArraySet<NotificationAlertListener>()

        fun addNotificationAlertListener(listener: NotificationAlertListener) {
            alertListeners.add(listener)
        }

        fun removeNotificationAlertListener(listener: NotificationAlertListener) {
            alertListeners.remove(listener)
        }
    }
}
