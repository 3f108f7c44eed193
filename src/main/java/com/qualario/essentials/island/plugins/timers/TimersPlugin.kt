/*
 * The island's timers item: an ongoing notification that runs a chronometer (a timer or stopwatch
 * of a clock app, the system's screen recorder) shows its running time beside the camera and as a
 * line; a tap opens it through the notification. The timer options decide what counts: the screen
 * recorder only while "show screen recorder" is on, and, while "filter apps" is on, only the apps
 * chosen in the options' app list. The latest running timer is shown; it goes with its
 * notification.
 */
package com.qualario.essentials.island.plugins.timers

import android.app.Notification
import android.os.SystemClock
import android.text.format.DateUtils
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.domain.model.ActiveNotificationAlert
import com.qualario.essentials.island.model.CompactCell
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

class TimersPlugin : BaseIslandPlugin() {

    override val id = KEY
    override val settingKeys = setOf(KEY_SHOW_SCREEN_RECORDER, KEY_FILTER_APPS, KEY_SELECTED_APPS)

    /** A running chronometer: its base in wall-clock time and whether it counts down. */
    private data class Timer(val alert: ActiveNotificationAlert, val base: Long, val countDown: Boolean, val recorder: Boolean)

    /** The running timers, oldest first; the last one that counts is shown. */
    private val running = LinkedHashMap<String, Timer>()

    private val listener = object : NotificationListener.NotificationAlertListener {
        override fun onNotificationAlertPosted(alert: ActiveNotificationAlert) = onPosted(alert)
        override fun onNotificationAlertRemoved(key: String) {
            if (running.remove(key) != null) render()
        }
    }

    /** Re-draws the running time every second while a timer shows. */
    private val tick = object : Runnable {
        override fun run() {
            val c = ctx ?: return
            if (shown() == null) return
            render()
            c.mainHandler.postDelayed(this, 1_000L)
        }
    }

    override fun onStart() = NotificationListener.addNotificationAlertListener(listener)

    override fun onStop() {
        NotificationListener.removeNotificationAlertListener(listener)
        ctx?.mainHandler?.removeCallbacks(tick)
        running.clear()
    }

    override fun refresh() {
        render()
        val c = ctx ?: return
        c.mainHandler.removeCallbacks(tick)
        if (shown() != null) c.mainHandler.postDelayed(tick, 1_000L)
    }

    private fun onPosted(alert: ActiveNotificationAlert) {
        val c = ctx ?: return
        val sbn = NotificationListener.getNotification(alert.key) ?: return
        val n = sbn.notification
        if (!sbn.isOngoing || !n.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER, false)) {
            if (running.remove(alert.key) != null) render()
            return
        }
        val isNew = alert.key !in running
        running.remove(alert.key)
        running[alert.key] = Timer(
            alert, n.`when`, n.extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN, false),
            recorder = sbn.packageName == SYSTEM_UI && n.channelId == SCREEN_RECORD_CHANNEL
        )
        render()
        if (isNew && shown()?.alert?.key == alert.key) {
            c.mainHandler.removeCallbacks(tick)
            c.mainHandler.postDelayed(tick, 1_000L)
            c.request(PluginRequest.Peek(KEY, settings.islandPeekDurationMs))
        }
    }

    /** The latest timer that the options let through. */
    private fun shown(): Timer? {
        val showRecorder = settings.getBoolean(KEY_SHOW_SCREEN_RECORDER, true)
        val allowed = if (settings.getBoolean(KEY_FILTER_APPS, false)) {
            settings.getIslandTimersSelectedApps().filter { it.isEnabled }.map { it.packageName }.toSet()
        } else null
        return running.values.lastOrNull { t ->
            if (t.recorder) showRecorder else allowed == null || t.alert.packageName in allowed
        }
    }

    private fun render() {
        val t = shown()
        if (ctx == null || t == null) {
            publish(null)
            return
        }
        val elapsed = if (t.countDown) t.base - System.currentTimeMillis() else System.currentTimeMillis() - t.base
        val time = DateUtils.formatElapsedTime((elapsed / 1_000L).coerceAtLeast(0L))
        val icon = if (t.recorder) R.drawable.rounded_fiber_smart_record_24 else R.drawable.rounded_timer_24
        val alert = t.alert
        publish(
            IslandItem(
                key = KEY,
                priority = 25,
                compact = listOf(
                    CompactCell("timers.icon") { IslandIcon(icon, islandAccent(), 18.dp) },
                    CompactCell("timers.time") { RollingText(time) }
                ),
                line = LineContent(
                    icon = { IslandIcon(icon, islandAccent()) },
                    start = alert.title.ifEmpty { alert.appName.orEmpty() },
                    end = time
                ),
                onClick = {
                    if (!sendPendingIntent(context, alert.contentIntent)) launchPackage(context, alert.packageName)
                },
                packageName = alert.packageName
            )
        )
    }

    companion object {
        const val KEY = "timers"
        const val KEY_SHOW_SCREEN_RECORDER = SettingsRepository.KEY_ISLAND_TIMERS_SCREEN_RECORDER
        const val KEY_FILTER_APPS = SettingsRepository.KEY_ISLAND_TIMERS_FILTER_APPS
        const val KEY_SELECTED_APPS = "island_timers_selected_apps"
        private const val SYSTEM_UI = "com.android.systemui"
        /** The system screen recorder's notification channel. */
        private const val SCREEN_RECORD_CHANNEL = "screen_record"
    }
}
