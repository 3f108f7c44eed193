/*
 * The started service that keeps the screen awake while caffeinate is on. Each start holds a
 * screen wake lock anew, posts an ongoing notification with a Stop button and, when a timeout is
 * set, stops itself after it; with "stop when the screen turns off" set, turning the screen off
 * stops it too. Stopping releases the wake lock and marks caffeinate inactive in
 * CaffeinateController.
 */
package com.qualario.essentials.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.qualario.essentials.R
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.domain.controller.CaffeinateController

class CaffeinateService : Service() {
    private var wakeLock: PowerManager.WakeLock? = null
    private val handler = Handler(Looper.getMainLooper())
    private val timeout = Runnable { stopSelf() }
    private var screenOffRegistered = false

    private val screenOffReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            stopSelf()
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The notification's Stop button sends this action; the service stops without reposting
        // the notification or taking a new wake lock, and onDestroy does the cleanup.
        if (intent?.action == ACTION_STOP) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Reposting under the same id on every start replaces the notification instead of adding a
        // second one.
        getSystemService(NotificationManager::class.java)!!.notify(NOTIFICATION_ID, buildNotification())
        // Only the lock held in wakeLock is released in onDestroy, so a lock from an earlier start
        // is released here before it is replaced; without this, a repeated start would leave the
        // old lock keeping the screen on.
        wakeLock?.takeIf { it.isHeld }?.release()
        // ON_AFTER_RELEASE makes the screen stay on for a short while after the lock is released
        // instead of turning off at once.
        @Suppress("DEPRECATION")
        wakeLock = getSystemService(PowerManager::class.java)!!
            .newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ON_AFTER_RELEASE, WAKE_LOCK_TAG)
            .apply { acquire() }
        // Each start restarts the countdown: with a 10-minute timeout, a second start at minute 4
        // makes the service stop at minute 14, not 10. When timeoutMillis gives null, no stop is
        // scheduled.
        handler.removeCallbacks(timeout)
        CaffeinateController.timeoutMillis(CaffeinateController.getTimeoutMinutes(this))?.let {
            handler.postDelayed(timeout, it)
        }
        // The setting is read on each start, but once the receiver is registered it stays
        // registered until onDestroy, even if the setting is turned off.
        if (!screenOffRegistered && SettingsRepository(this).getBoolean(CaffeinateController.KEY_ABORT_SCREEN_OFF)) {
            ContextCompat.registerReceiver(
                this, screenOffReceiver, IntentFilter(Intent.ACTION_SCREEN_OFF), ContextCompat.RECEIVER_NOT_EXPORTED
            )
            screenOffRegistered = true
        }
        CaffeinateController.setActive(true)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(timeout)
        wakeLock?.takeIf { it.isHeld }?.release()
        wakeLock = null
        // Android throws when asked to unregister a receiver that was never registered, so the
        // flag guards this call.
        if (screenOffRegistered) unregisterReceiver(screenOffReceiver)
        getSystemService(NotificationManager::class.java)!!.cancel(NOTIFICATION_ID)
        CaffeinateController.setActive(false)
        super.onDestroy()
    }

    private fun buildNotification(): android.app.Notification {
        val manager = getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.feat_caffeinate_title), NotificationManager.IMPORTANCE_LOW)
        )
        // This intent comes back to onStartCommand with ACTION_STOP.
        val stop = PendingIntent.getService(
            this, 0, Intent(this, CaffeinateService::class.java).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.rounded_coffee_24)
            .setContentTitle(getString(R.string.feat_caffeinate_title))
            .setContentText(getString(R.string.feat_caffeinate_desc))
            .setOngoing(true)
            .addAction(0, getString(R.string.action_stop), stop)
            .build()
    }

    private companion object {
        const val CHANNEL_ID = "caffeinate"
        /**
         * notify and cancel both use this id, so onDestroy removes the same notification that
         * onStartCommand posted.
         */
        const val NOTIFICATION_ID = 7101
        const val ACTION_STOP = "com.qualario.essentials.action.STOP_CAFFEINATE"
        const val WAKE_LOCK_TAG = "essentials:caffeinate"
    }
}
