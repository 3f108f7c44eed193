/*
 * The island's notification items, fed by the notification listener. Each new alert of another
 * app goes into the hub (the recent alerts, drawn as overlapping app icons) and peeks as a line;
 * the hub's card shows its first alert with the notification's buttons and an inline reply, sent
 * through the notification's own actions. The hub's order ("dynamic": unseen first, "priority":
 * conversations and alerting ones first, "recent"), its grouping by app, the silent filter, the
 * chat pictures and the icon count follow the hub's options. An alert that carries a one-time code
 * goes to the queue of codes instead and opens the code card: Copy puts the code on the clipboard
 * marked sensitive, Dismiss drops it and shows the code before it. Ongoing notifications (calls,
 * progress, navigation) are left to their own items.
 */
package com.qualario.essentials.island.plugins.notifications

import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.domain.model.ActiveNotificationAlert
import com.qualario.essentials.island.model.CompactCell
import com.qualario.essentials.island.model.ExpandedContent
import com.qualario.essentials.island.model.IslandItem
import com.qualario.essentials.island.model.IslandStage
import com.qualario.essentials.island.model.LineContent
import com.qualario.essentials.island.model.PluginRequest
import com.qualario.essentials.island.model.QueueOverflow
import com.qualario.essentials.island.model.StackIcon
import com.qualario.essentials.island.plugins.BaseIslandPlugin
import com.qualario.essentials.island.plugins.sendPendingIntent
import com.qualario.essentials.island.ui.IslandStackOverlap
import com.qualario.essentials.island.ui.components.IslandBitmap
import com.qualario.essentials.services.NotificationListener

class NotificationsPlugin : BaseIslandPlugin() {

    override val id = "notifications"
    override val settingKeys = setOf(
        KEY_ORDER, KEY_INCLUDE_SILENT, KEY_GROUP_APPS, KEY_CHAT_PICTURES, KEY_ICONS, KEY_OVERFLOW,
        "island_show_glow"
    )

    /** One alert in the hub; seen turns true once its card or line has been shown and left. */
    data class HubEntry(val alert: ActiveNotificationAlert, val timestamp: Long, val seen: Boolean = false)

    private val hub = ArrayList<HubEntry>()
    /** The codes waiting, oldest first; [current] is the one on show. */
    private val codes = ArrayList<ActiveNotificationAlert>()
    private var current = 0
    private val copied = HashSet<String>()
    /** The hub entry last shown as a line or card, marked seen when the island leaves it. */
    private var shownKey: String? = null

    private val listener = object : NotificationListener.NotificationAlertListener {
        override fun onNotificationAlertPosted(alert: ActiveNotificationAlert) = onPosted(alert)
        override fun onNotificationAlertRemoved(key: String) = onRemoved(key)
    }

    override fun onStart() = NotificationListener.addNotificationAlertListener(listener)

    override fun onStop() {
        NotificationListener.removeNotificationAlertListener(listener)
        hub.clear(); codes.clear(); copied.clear(); current = 0; shownKey = null
    }

    override fun refresh() = render()

    private fun onPosted(alert: ActiveNotificationAlert) {
        val c = ctx ?: return
        if (alert.ongoing) return
        if (alert.otpCode != null) {
            val at = codes.indexOfFirst { it.key == alert.key }
            if (at >= 0) current = codes.removeKeepingCurrent(at, current)
            codes += alert
            current = codes.lastIndex
            copied -= alert.key
            render()
            c.request(PluginRequest.Expand(OTP_KEY))
            return
        }
        if (alert.isSilent && !settings.getBoolean(KEY_INCLUDE_SILENT, false)) return
        hub.removeAll { it.alert.key == alert.key }
        hub += HubEntry(alert, alert.timestamp)
        render()
        if (ordered().firstOrNull()?.alert?.key == alert.key) {
            c.request(PluginRequest.Peek(HUB_KEY, settings.islandPeekDurationMs))
        }
    }

    private fun onRemoved(key: String) {
        val at = codes.indexOfFirst { it.key == key }
        if (at >= 0) current = codes.removeKeepingCurrent(at, current)
        if (hub.removeAll { it.alert.key == key } || at >= 0) render()
    }

    override fun onFocusChanged(stage: IslandStage, focusedKey: String?) {
        if (focusedKey == HUB_KEY) {
            shownKey = ordered().firstOrNull()?.alert?.key
            return
        }
        val seen = shownKey ?: return
        shownKey = null
        val at = hub.indexOfFirst { it.alert.key == seen }
        if (at >= 0) {
            hub[at] = hub[at].copy(seen = true)
            render()
        }
    }

    /** The hub's entries in the order its options ask for, grouped by app when asked. */
    private fun ordered(): List<HubEntry> {
        val sorted = hub.sortedWith(
            when (settings.getString(KEY_ORDER, "dynamic")) {
                "recent" -> HubEntryTimestampDescending()
                "priority" -> compareByDescending<HubEntry> { it.alert.isConversation }
                    .thenBy { it.alert.isSilent }.then(HubEntryTimestampDescending())
                else -> compareBy<HubEntry> { it.seen }.then(HubEntryTimestampDescending())
            }
        )
        if (!settings.getBoolean(KEY_GROUP_APPS, false)) return sorted
        return sorted.groupBy { it.alert.packageName }.values.flatten()
    }

    private fun render() {
        if (ctx == null) return
        publish(listOfNotNull(hubItem(), otpItem()))
    }

    private fun hubItem(): IslandItem? {
        val entries = ordered()
        val first = entries.firstOrNull() ?: return null
        val chatPictures = settings.getBoolean(KEY_CHAT_PICTURES, true)
        val alert = if (chatPictures) first.alert else first.alert.copy(chatIcon = null)
        val sender = alert.senderName ?: alert.title.ifEmpty { alert.appName.orEmpty() }
        val iconsFor = if (settings.getBoolean(KEY_GROUP_APPS, false)) {
            entries.distinctBy { it.alert.packageName }
        } else entries
        val icons = iconsFor.map { e ->
            StackIcon(e.alert.key) { size -> AlertIcon(e.alert, chatPictures, size) }
        }
        val overflow = runCatching {
            QueueOverflow.valueOf(settings.getString(KEY_OVERFLOW, null) ?: "")
        }.getOrDefault(QueueOverflow.Number)
        val maxIcons = settings.getInt(KEY_ICONS, 0).takeIf { it > 0 } ?: AUTO_ICONS
        val glow = settings.isIslandShowGlowEnabled()
        return IslandItem(
            key = HUB_KEY,
            priority = 40,
            compact = listOf(
                CompactCell("notifications.hub") {
                    IslandStackOverlap(icons, 20.dp, maxIcons = maxIcons, overflow = overflow)
                }
            ),
            line = LineContent(
                icon = { AlertIcon(alert, chatPictures, 20.dp) },
                start = sender,
                end = alert.text
            ),
            expanded = ExpandedContent { scope ->
                NotificationExpanded(
                    alert = alert,
                    sender = sender,
                    message = alert.text,
                    showGlow = glow,
                    onAction = { action ->
                        NotificationListener.sendAction(context, alert.key, action.title)
                        scope.collapse()
                    },
                    onReply = { action, text ->
                        NotificationListener.sendReply(context, alert.key, action.title, text)
                        scope.collapse()
                    },
                    scope = scope,
                    tapToOpen = alert.contentIntent != null,
                )
            },
            onOpen = { sendPendingIntent(context, alert.contentIntent) },
            packageName = alert.packageName
        )
    }

    private fun otpItem(): IslandItem? {
        val alert = codes.getOrNull(current) ?: return null
        val code = alert.otpCode ?: return null
        val sender = alert.senderName ?: alert.title.ifEmpty { alert.appName.orEmpty() }
        val done = alert.key in copied
        val glow = settings.isIslandShowGlowEnabled()
        return IslandItem(
            key = OTP_KEY,
            priority = 30,
            compact = listOf(
                CompactCell("otp.state") {
                    if (done) ComposableSingletonsNotificationsPlugin.copiedIconCompact()
                    else ComposableSingletonsNotificationsPlugin.lockIcon()
                }
            ),
            line = LineContent(
                icon = if (done) ComposableSingletonsNotificationsPlugin.copiedIconLine
                else ComposableSingletonsNotificationsPlugin.lockIcon,
                start = sender,
                end = formatOtp(code),
                endSlot = ComposableSingletonsNotificationsPlugin.copyIcon.takeIf { !done }
            ),
            expanded = ExpandedContent { scope ->
                OtpExpanded(
                    alert = alert,
                    code = code,
                    sender = sender,
                    message = alert.text,
                    showGlow = glow,
                    onCopy = {
                        if (OtpClipboard.copy(context, code)) {
                            copied += alert.key
                            render()
                        }
                        scope.collapse()
                    },
                    onDismiss = { dismissCode(alert.key) },
                    scope = scope,
                )
            },
            onOpen = { sendPendingIntent(context, alert.contentIntent) },
            packageName = alert.packageName
        )
    }

    /** Drops the code of [key] from the queue; the code before it, if any, takes its place. */
    private fun dismissCode(key: String) {
        val at = codes.indexOfFirst { it.key == key }
        if (at < 0) return
        current = codes.removeKeepingCurrent(at, current)
        copied -= key
        render()
        if (codes.isEmpty()) ctx?.request?.invoke(PluginRequest.Collapse(OTP_KEY))
    }

    companion object {
        const val HUB_KEY = "notifications"
        const val OTP_KEY = "otp"
        /** The icons the hub shows when its icon count is Auto (0). */
        private const val AUTO_ICONS = 3
        const val KEY_ORDER = SettingsRepository.KEY_ISLAND_NOTIF_HUB_ORDER
        const val KEY_INCLUDE_SILENT = SettingsRepository.KEY_ISLAND_NOTIF_HUB_INCLUDE_SILENT
        const val KEY_GROUP_APPS = SettingsRepository.KEY_ISLAND_NOTIF_HUB_GROUP_BY_APPS
        const val KEY_CHAT_PICTURES = SettingsRepository.KEY_ISLAND_NOTIF_HUB_CHAT_PICTURES
        const val KEY_ICONS = SettingsRepository.KEY_ISLAND_NOTIF_HUB_ICONS
        const val KEY_OVERFLOW = SettingsRepository.KEY_ISLAND_NOTIF_HUB_OVERFLOW
    }
}

/** An alert's picture: the chat's when asked and given, else the app's, else its own icon. */
@androidx.compose.runtime.Composable
private fun AlertIcon(alert: ActiveNotificationAlert, chatPictures: Boolean, size: androidx.compose.ui.unit.Dp) {
    IslandBitmap(
        (if (chatPictures) alert.chatIcon else null) ?: alert.appIcon ?: alert.icon,
        size,
        circle = true,
        fallbackRes = R.drawable.rounded_notifications_unread_24
    )
}
