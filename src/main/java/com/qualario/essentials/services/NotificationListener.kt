/*
 * The app's notification listener. Once the user grants notification access, the system binds
 * it and reports every notification posted or removed. Each posted notification of another app
 * is turned into an ActiveNotificationAlert (its package, title, text, tap action, app name and
 * buttons)
 * and handed to the alert listeners registered in the companion, such as the automation module
 * for notification triggers; each removal is reported by its key. The app's own notifications
 * are not reported, so an automation that posts a notification cannot start itself again.
 * Listeners are called on the main thread, in no particular order. The channels of system and Maps
 * notifications are kept for the snoozing and maps power saving settings, a system notification
 * on a chosen channel is snoozed for an hour while snoozing is on, and a notification of an
 * allowed app lights the screen edge (NotificationLightingController) and drives the Hilight
 * lights (HilightController).
 */
package com.qualario.essentials.services

import android.app.Notification
import android.content.pm.PackageManager
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.domain.controller.HilightController
import com.qualario.essentials.domain.controller.NotificationLightingController
import com.qualario.essentials.domain.model.ActiveNotificationAlert
import com.qualario.essentials.domain.model.MapsChannel
import com.qualario.essentials.domain.model.SnoozeChannel
import com.qualario.essentials.viewmodels.MainViewModel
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
        // device features
        recordChannel(sbn)
        NotificationLightingController.onNotificationPosted(this, sbn.packageName)
        HilightController.onNotificationPosted(this, sbn.notification)
    }

    /**
     * Keeps the channel of a system or Maps notification in the lists their settings show, and
     * snoozes a system notification whose channel the user chose while snoozing is on.
     */
    private fun recordChannel(sbn: StatusBarNotification) {
        val channelId = sbn.notification.channelId ?: return
        val settings = SettingsRepository(this)
        val name = runCatching {
            getNotificationChannels(sbn.packageName, sbn.user).firstOrNull { it.id == channelId }?.name?.toString()
        }.getOrNull() ?: channelId
        when (sbn.packageName) {
            in SYSTEM_PACKAGES -> {
                val channels = settings.getSnoozeChannels()
                val known = channels.firstOrNull { it.id == channelId }
                if (known == null) settings.saveSnoozeChannels(channels + SnoozeChannel(channelId, name))
                if (known?.isEnabled == true && settings.getBoolean(MainViewModel.KEY_SNOOZE_HEADS_UP_ENABLED)) {
                    runCatching { snoozeNotification(sbn.key, SNOOZE_MS) }
                }
            }
            MAPS_PACKAGE -> {
                val channels = settings.getMapsChannels()
                if (channels.none { it.id == channelId }) settings.saveMapsChannels(channels + MapsChannel(channelId, name))
            }
        }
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
        private val SYSTEM_PACKAGES = setOf("android", "com.android.systemui")
        private const val MAPS_PACKAGE = "com.google.android.apps.maps"
        private const val SNOOZE_MS = 60 * 60 * 1000L
        private val alertListeners = CopyOnWriteArraySet<NotificationAlertListener>()

        fun addNotificationAlertListener(listener: NotificationAlertListener) {
            alertListeners.add(listener)
        }

        fun removeNotificationAlertListener(listener: NotificationAlertListener) {
            alertListeners.remove(listener)
        }
    }
}
