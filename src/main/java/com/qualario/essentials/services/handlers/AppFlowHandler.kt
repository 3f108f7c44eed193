/*
 * Shut-Up!: while an app with a Shut-Up! config is in front, developer options, USB debugging and
 * wireless debugging are off as the config says, and the keyboard chosen in the settings is the
 * current one. The values replaced are saved first (only the first time, so going from one
 * configured app to another keeps the true originals) and come back after the app leaves: by
 * themselves after the restore delay, or, in the notification restore mode, when the user taps the
 * notification posted after the delay. An app set to auto-archive is then frozen after a ten-second
 * countdown notification; coming back to it cancels the countdown, as coming back cancels a
 * pending restore. Settings are written only with WRITE_SECURE_SETTINGS; the timers run on the
 * main thread.
 */
package com.qualario.essentials.services.handlers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.qualario.essentials.R
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.domain.model.RestoreMode
import com.qualario.essentials.domain.model.ShutUpAppConfig
import com.qualario.essentials.utils.AppUtil
import com.qualario.essentials.utils.PermissionUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class AppFlowHandler(val context: Context) {

    private val repository = SettingsRepository(context)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val notificationManager = context.getSystemService(NotificationManager::class.java)!!

    /** Auto-archive countdowns running, by package. */
    val activeCountdowns: MutableMap<String, Job> = mutableMapOf()

    /** The config whose settings are applied now, while its app is in front. */
    private var activeConfig: ShutUpAppConfig? = null
    private var restoreJob: Job? = null

    /** What the restore notification's tap brings back: the config left and the app to archive. */
    private var pendingRestore: Pair<ShutUpAppConfig?, String?>? = null

    private val restoreReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val (config, archive) = pendingRestore ?: return
            pendingRestore = null
            notificationManager.cancel(RESTORE_NOTIFICATION_ID)
            val original = repository.getShutUpOriginalSettings()
            restoreJob = scope.launch { restoreShutUpSettingsNow(true, repository, original, config, archive) }
        }
    }

    init {
        notificationManager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, context.getString(R.string.shut_up_channel_name), NotificationManager.IMPORTANCE_HIGH)
        )
        ContextCompat.registerReceiver(
            context, restoreReceiver, IntentFilter(ACTION_RESTORE), ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    /** Takes the app now in front: applies its config, or starts the restore when a configured app left. */
    fun onForegroundApp(packageName: String) {
        val config = repository.getShutUpConfigs().find { it.packageName == packageName }
        if (config != null) {
            activeCountdowns.remove(packageName)?.let {
                it.cancel()
                cancelNotification(packageName)
            }
            restoreJob?.cancel()
            pendingRestore = null
            notificationManager.cancel(RESTORE_NOTIFICATION_ID)
            if (activeConfig?.packageName != packageName) apply(config)
            return
        }
        val left = activeConfig ?: return
        activeConfig = null
        val original = repository.getShutUpOriginalSettings()
        val archive = left.packageName.takeIf { left.autoArchive }
        restoreJob = scope.launch {
            when (repository.getShutUpRestoreMode()) {
                RestoreMode.AUTOMATIC -> restoreShutUpSettingsNow(false, repository, original, left, archive)
                RestoreMode.NOTIFICATION -> restoreShutUpAfterDelay(repository, left, archive)
            }
        }
    }

    /** Saves the values [config] replaces (unless already saved) and writes its own. */
    private fun apply(config: ShutUpAppConfig) {
        activeConfig = config
        if (!PermissionUtils.canWriteSecureSettings(context)) return
        val writes = buildMap {
            if (config.disableDeveloperOptions) put("global:development_settings_enabled", "0")
            if (config.disableUsbDebugging) put("global:adb_enabled", "0")
            if (config.disableWirelessDebugging) put("global:adb_wifi_enabled", "0")
            repository.getShutUpKeyboard().takeIf { it.isNotEmpty() }?.let { put("secure:default_input_method", it) }
        }
        val original = repository.getShutUpOriginalSettings().toMutableMap()
        val resolver = context.contentResolver
        writes.forEach { (key, value) ->
            val (table, name) = key.split(":", limit = 2)
            if (key !in original) {
                val current = if (table == "global") Settings.Global.getString(resolver, name) else Settings.Secure.getString(resolver, name)
                current?.let { original[key] = it }
            }
            if (table == "global") Settings.Global.putString(resolver, name, value) else Settings.Secure.putString(resolver, name, value)
        }
        repository.saveShutUpOriginalSettings(original)
    }

    /** Posts the notification whose tap restores the settings [config] replaced. */
    fun showRestoreNotification(config: ShutUpAppConfig?, autoArchivePackage: String?) {
        pendingRestore = config to autoArchivePackage
        val tap = PendingIntent.getBroadcast(
            context, 0, Intent(ACTION_RESTORE).setPackage(context.packageName),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.rounded_visibility_off_24)
            .setContentTitle(context.getString(R.string.shut_up_restore_notification_title))
            .setContentText(context.getString(R.string.shut_up_restore_notification_text))
            .setContentIntent(tap)
            .addAction(0, context.getString(R.string.shut_up_restore_action), tap)
            .setAutoCancel(true)
            .build()
        notificationManager.notify(RESTORE_NOTIFICATION_ID, notification)
    }

    fun startAutoArchiveCountdown(packageName: String) {
        activeCountdowns.remove(packageName)?.cancel()
        val appName = AppUtil.getAppLabel(context, packageName)
        activeCountdowns[packageName] = scope.launch { runAutoArchiveCountdown(packageName, appName) }
    }

    fun showCountdownNotification(packageName: String, appName: String, secondsLeft: Int) {
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.rounded_visibility_off_24)
            .setContentTitle(context.getString(R.string.shut_up_archive_countdown_title, appName))
            .setContentText(context.getString(R.string.shut_up_archive_countdown_text, secondsLeft))
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .build()
        notificationManager.notify(packageName.hashCode(), notification)
    }

    fun cancelNotification(packageName: String) = notificationManager.cancel(packageName.hashCode())

    /** Stops the timers and the notification tap's receiver; the service is going away. */
    fun release() {
        scope.cancel()
        runCatching { context.unregisterReceiver(restoreReceiver) }
    }

    private companion object {
        const val CHANNEL_ID = "shut_up"
        const val RESTORE_NOTIFICATION_ID = 4100
        const val ACTION_RESTORE = "com.qualario.essentials.action.SHUT_UP_RESTORE"
    }
}
