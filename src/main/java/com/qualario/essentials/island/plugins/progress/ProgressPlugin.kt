/*
 * The island's progress item: a notification that carries a progress bar (a download, an upload)
 * shows its percent beside the camera, as a line and as the progress card with Open and the
 * notification's own buttons, which go out through the notification's intents. The latest such
 * notification is shown; it peeks when it first appears and goes when the notification does.
 */
package com.qualario.essentials.island.plugins.progress

import android.app.Notification
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.domain.model.ActiveNotificationAlert
import com.qualario.essentials.island.model.CompactCell
import com.qualario.essentials.island.model.ExpandedContent
import com.qualario.essentials.island.model.IslandItem
import com.qualario.essentials.island.model.LineContent
import com.qualario.essentials.island.model.PluginRequest
import com.qualario.essentials.island.plugins.BaseIslandPlugin
import com.qualario.essentials.island.plugins.launchPackage
import com.qualario.essentials.island.plugins.sendPendingIntent
import com.qualario.essentials.island.ui.components.IslandIcon
import com.qualario.essentials.island.ui.components.RollingText
import com.qualario.essentials.island.ui.components.islandAccent
import com.qualario.essentials.services.NotificationListener

/**
 * Keeps every progress notification in shown, keyed by notification key. The listener adds, moves
 * or drops entries, and render publishes only the most recently posted one.
 */
class ProgressPlugin : BaseIslandPlugin() {

    override val id = KEY

    /** A notification's progress: done/max as a fraction, or indeterminate. */
    private data class Progress(val alert: ActiveNotificationAlert, val fraction: Float, val indeterminate: Boolean)

    /** The progress notifications on show, oldest first; the last is the one shown. */
    private val shown = LinkedHashMap<String, Progress>()

    /**
     * A removal re-renders only when the key was tracked, so unrelated notifications cause no
     * publish.
     */
    private val listener = object : NotificationListener.NotificationAlertListener {
        override fun onNotificationAlertPosted(alert: ActiveNotificationAlert) = onPosted(alert)
        override fun onNotificationAlertRemoved(key: String) {
            if (shown.remove(key) != null) render()
        }
    }

    override fun onStart() = NotificationListener.addNotificationAlertListener(listener)

    override fun onStop() {
        NotificationListener.removeNotificationAlertListener(listener)
        shown.clear()
    }

    override fun refresh() = render()

    private fun onPosted(alert: ActiveNotificationAlert) {
        val c = ctx ?: return
        // Reads the bar from the listener's stored notification. If none is found, the post is
        // ignored and existing entries stay untouched.
        val extras = NotificationListener.getNotification(alert.key)?.notification?.extras ?: return
        val max = extras.getInt(Notification.EXTRA_PROGRESS_MAX, 0)
        val indeterminate = extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE, false)
        // No positive max and not indeterminate means the notification has no bar, or no longer
        // has one.
        if (max <= 0 && !indeterminate) {
            // A finished download drops its bar: the item goes.
            if (shown.remove(alert.key) != null) render()
            return
        }
        // Example: progress 30 of max 120 gives 0.25. An indeterminate bar with max 0 gets 0
        // instead of dividing by zero.
        val fraction = if (max > 0) extras.getInt(Notification.EXTRA_PROGRESS, 0).toFloat() / max else 0f
        // Captured before the entry is replaced, so only a key's first post peeks. Later updates
        // re-render silently.
        val isNew = alert.key !in shown
        // Removing before putting moves the key to the end of the insertion-ordered map, making
        // the update the latest, which render shows. Putting alone would keep the old position.
        shown.remove(alert.key)
        // coerceIn clamps overshoot: 150 of 120 becomes 1.0, which shows as 100%.
        shown[alert.key] = Progress(alert, fraction.coerceIn(0f, 1f), indeterminate)
        render()
        if (isNew) c.request(PluginRequest.Peek(KEY, settings.islandPeekDurationMs))
    }

    private fun render() {
        // The last value is the most recently posted or updated progress notification.
        val p = shown.values.lastOrNull()
        if (ctx == null || p == null) {
            publish(null)
            return
        }
        val alert = p.alert
        // toInt truncates, so 0.999 shows as 99%. An indeterminate bar gets no percent text and no
        // percent cell.
        val percent = if (p.indeterminate) "" else "${(p.fraction * 100).toInt()}%"
        // Tries the notification's content intent. When that intent is missing or cancelled, it
        // opens the app's launcher activity instead.
        val open = {
            if (!sendPendingIntent(context, alert.contentIntent)) launchPackage(context, alert.packageName)
        }
        // One item under KEY, so a newer progress notification replaces the one shown rather than
        // adding another.
        publish(
            IslandItem(
                key = KEY,
                priority = 45,
                compact = listOfNotNull(
                    CompactCell("progress.icon") { IslandIcon(R.drawable.rounded_downloading_24, size = 18.dp) },
                    if (p.indeterminate) null else CompactCell("progress.percent") { RollingText(percent) }
                ),
                line = LineContent(
                    icon = { IslandIcon(R.drawable.rounded_downloading_24) },
                    start = alert.title,
                    end = percent
                ),
                expanded = ExpandedContent { scope ->
                    ProgressExpanded(
                        icon = alert.appIcon ?: alert.icon,
                        title = alert.title,
                        text = alert.text,
                        progress = p.fraction,
                        indeterminate = p.indeterminate,
                        accent = alert.appColor?.let { androidx.compose.ui.graphics.Color(it) } ?: islandAccent(),
                        actions = alert.actions,
                        onAction = { NotificationListener.sendAction(context, alert.key, it.title) },
                        onOpen = { open() },
                        scope = scope,
                    )
                },
                onOpen = { open(); true },
                packageName = alert.packageName
            )
        )
    }

    /**
     * KEY serves as both the plugin id and the item key that peek requests name.
     */
    companion object {
        const val KEY = "progress"
    }
}
