/*
 * The app's notification listener. Once the user grants notification access, the system binds
 * it and reports every notification posted or removed. Each posted notification of another app
 * is turned into an ActiveNotificationAlert (its package, title, text, tap action, app name and
 * buttons)
 * and handed to the alert listeners registered in the companion, such as the automation module
 * for notification triggers; each removal is reported by its key. The app's own notifications
 * are not reported, so an automation that posts a notification cannot start itself again.
 * While notification sync is on, each one also goes to the watch (NotificationSyncManager).
 * Listeners are called on the main thread, in no particular order. The channels of system and Maps
 * notifications are kept for the snoozing and maps power saving settings, a system notification
 * on a chosen channel is snoozed for an hour while snoozing is on, and a notification of an
 * allowed app lights the screen edge (NotificationLightingController) and drives the Hilight
 * lights (HilightController). The island's items fire a notification's buttons, and send a typed
 * reply through its RemoteInput, by the notification's key (sendAction, sendReply).
 */
package com.qualario.essentials.services

import android.app.Notification
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.os.Bundle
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
import com.qualario.essentials.domain.model.NavigationNotificationData
import com.qualario.essentials.domain.model.NavigationParser
import com.qualario.essentials.island.plugins.notifications.OtpExtractor
import com.qualario.essentials.island.plugins.sendPendingIntent
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

class NotificationListener : NotificationListenerService() {

    /** Hears the notifications of other apps while registered. */
    interface NotificationAlertListener {
        fun onNotificationAlertPosted(alert: ActiveNotificationAlert)
        fun onNotificationAlertRemoved(key: String)
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        if (sbn.packageName == packageName) return
        posted[sbn.key] = sbn
        val alert = toAlert(sbn)
        alertListeners.forEach { it.onNotificationAlertPosted(alert) }
        NotificationSyncManager.onPosted(this, alert)
        if (sbn.notification.category == Notification.CATEGORY_NAVIGATION) postNavigation(toNavigation(sbn))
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
        posted.remove(sbn.key)
        alertListeners.forEach { it.onNotificationAlertRemoved(sbn.key) }
        NotificationSyncManager.onRemoved(this, sbn.key)
        if (latestNavigation?.key == sbn.key) postNavigation(null)
    }

    // Island navigation: a navigation notification's instruction, distance, ETA, manoeuvre image
    // and its tap and exit actions, handed to the navigation listeners; null once it is removed.
    interface NavigationNotificationListener {
        fun onNavigationNotificationUpdated(data: NavigationNotificationData?)
    }

    private fun toNavigation(sbn: StatusBarNotification): NavigationNotificationData {
        val n = sbn.notification
        val extras = n.extras
        val parsed = NavigationParser.parse(
            extras.getCharSequence(Notification.EXTRA_TITLE)?.toString(),
            extras.getCharSequence(Notification.EXTRA_TEXT)?.toString(),
            extras.getCharSequence(Notification.EXTRA_SUB_TEXT)?.toString(),
            null
        )
        val actions = n.actions.orEmpty()
        val exit = NavigationParser.exitActionIndex(actions.map { it.title?.toString() })
        val maneuver = n.getLargeIcon()?.loadDrawable(this)?.let { d ->
            (d as? android.graphics.drawable.BitmapDrawable)?.bitmap
        }
        return NavigationNotificationData(
            key = sbn.key,
            packageName = sbn.packageName,
            instruction = parsed.instruction,
            distance = parsed.distance,
            eta = parsed.eta,
            maneuver = maneuver,
            contentIntent = n.contentIntent,
            exitIntent = actions.getOrNull(exit)?.actionIntent,
            postTime = sbn.postTime
        )
    }

    private fun toAlert(sbn: StatusBarNotification): ActiveNotificationAlert {
        val notification = sbn.notification
        val extras = notification.extras
        val text = extras.getCharSequence(Notification.EXTRA_BIG_TEXT)
            ?: extras.getCharSequence(Notification.EXTRA_TEXT)
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
        // A conversation's last message names its sender; a group chat's title is the chat.
        val messages = Notification.MessagingStyle.Message.getMessagesFromBundleArray(
            extras.getParcelableArray(Notification.EXTRA_MESSAGES, android.os.Parcelable::class.java)
        )
        val ranking = Ranking()
        val ranked = runCatching { currentRanking?.getRanking(sbn.key, ranking) }.getOrNull() == true
        // Without the system's ranking, the notification's own (pre-channel) priority tells it.
        @Suppress("DEPRECATION")
        val silent = if (ranked) ranking.importance <= android.app.NotificationManager.IMPORTANCE_LOW
        else notification.priority <= Notification.PRIORITY_LOW
        return ActiveNotificationAlert(
            key = sbn.key,
            packageName = sbn.packageName,
            title = title,
            text = text?.toString().orEmpty(),
            icon = null,
            contentIntent = notification.contentIntent,
            timestamp = sbn.postTime,
            appName = appName(sbn.packageName),
            actions = notification.actions.orEmpty().map {
                NotificationActionItem(it.title?.toString().orEmpty(), !it.remoteInputs.isNullOrEmpty())
            },
            ongoing = sbn.isOngoing,
            appColor = notification.color.takeIf { it != Notification.COLOR_DEFAULT },
            senderName = messages.lastOrNull()?.senderPerson?.name?.toString(),
            isSilent = silent,
            otpCode = OtpExtractor.extract("$title $text"),
            isConversation = messages.isNotEmpty() || (ranked && ranking.isConversation)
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
        /** The notifications on show, by key, so the island can fire their buttons. */
        private val posted = ConcurrentHashMap<String, StatusBarNotification>()

        /** The notification of [key] while it is on show (calls and progress read its extras). */
        fun getNotification(key: String): StatusBarNotification? = posted[key]

        private fun action(key: String, title: String): Notification.Action? =
            posted[key]?.notification?.actions?.firstOrNull { it.title?.toString() == title }

        /** Fires the button titled [title] of notification [key]; true when it was sent. */
        fun sendAction(context: Context, key: String, title: String): Boolean =
            sendPendingIntent(context, action(key, title)?.actionIntent)

        /**
         * Sends [text] as the reply of notification [key]'s reply button [title]: every
         * RemoteInput of the button gets the text, as the system's reply bar would fill it.
         */
        fun sendReply(context: Context, key: String, title: String, text: String): Boolean {
            val action = action(key, title) ?: return false
            val inputs = action.remoteInputs ?: return false
            val results = Bundle().apply { inputs.forEach { putCharSequence(it.resultKey, text) } }
            val fillIn = Intent()
            RemoteInput.addResultsToIntent(inputs, fillIn, results)
            return try {
                action.actionIntent.send(context, 0, fillIn)
                true
            } catch (_: android.app.PendingIntent.CanceledException) {
                false
            }
        }

        fun addNotificationAlertListener(listener: NotificationAlertListener) {
            alertListeners.add(listener)
        }

        fun removeNotificationAlertListener(listener: NotificationAlertListener) {
            alertListeners.remove(listener)
        }

        // Island navigation
        private val navigationListeners = CopyOnWriteArraySet<NavigationNotificationListener>()
        @Volatile
        private var latestNavigation: NavigationNotificationData? = null

        fun addNavigationNotificationListener(listener: NavigationNotificationListener) {
            navigationListeners.add(listener)
        }

        fun removeNavigationNotificationListener(listener: NavigationNotificationListener) {
            navigationListeners.remove(listener)
        }

        /** The navigation notification on show, or null. */
        fun getLatestNavigationNotification(): NavigationNotificationData? = latestNavigation

        private fun postNavigation(data: NavigationNotificationData?) {
            latestNavigation = data
            navigationListeners.forEach { it.onNavigationNotificationUpdated(data) }
        }
    }
}
