/*
 * The foreground service that tracks the destination LocationReachedController marks active. It
 * follows the device's location (GPS and network, whichever is on) and hands each update to the
 * controller; on arrival it raises the alarm, a high-priority notification that vibrates, and
 * stops. It stops too when nothing is being tracked or location access is missing.
 */
package com.qualario.essentials.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.qualario.essentials.R
import com.qualario.essentials.domain.controller.LocationReachedController
import com.qualario.essentials.domain.model.LocationAlarm

/**
 * Each start command reloads the controller, looks up the active alarm and registers one listener
 * on every enabled provider; the listener's first arrival result raises the alarm and stops the
 * service, whose onDestroy then drops the location updates.
 */
class LocationReachedService : Service() {
    /**
     * The controller returns a LocationAlarm only when this location counts as arrival; null keeps
     * tracking going.
     */
    private val listener = LocationListener { location: Location ->
        LocationReachedController.onLocation(this, location)?.let {
            raiseAlarm(it)
            stopSelf()
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        LocationReachedController.load(this)
        // No active id, or an id that matches no saved alarm, gives null and the service stops at
        // once.
        val alarm = LocationReachedController.alarms.value.firstOrNull { it.id == LocationReachedController.activeId.value }
        if (alarm == null) {
            stopSelf()
            // START_NOT_STICKY keeps the system from recreating the service after it is killed.
            return START_NOT_STICKY
        }
        ServiceCompat.startForeground(
            this, TRACKING_ID, notification(CHANNEL_TRACKING, getString(R.string.location_reached_tracking, alarm.name), false),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
        )
        val manager = getSystemService(LocationManager::class.java)!!
        // A repeated start first clears the earlier registration, so a provider turned off since
        // then no longer feeds the listener.
        manager.removeUpdates(listener)
        // GPS and network both register when both are on, and their updates share the same
        // listener.
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).filter {
            manager.isProviderEnabled(it)
        }
        if (providers.isEmpty()) {
            stopSelf()
            return START_NOT_STICKY
        }
        try {
            // Updates come at most every 10 s or 20 m of movement, delivered on the main looper.
            providers.forEach { manager.requestLocationUpdates(it, UPDATE_MS, UPDATE_METERS, listener, Looper.getMainLooper()) }
        } catch (_: SecurityException) {
            stopSelf()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        getSystemService(LocationManager::class.java)!!.removeUpdates(listener)
        super.onDestroy()
    }

    private fun raiseAlarm(alarm: LocationAlarm) {
        getSystemService(NotificationManager::class.java)!!.notify(
            ALARM_ID, notification(CHANNEL_ALARM, getString(R.string.location_reached_arrived_text, alarm.name), true)
        )
    }

    /**
     * A channel's importance and vibration are fixed at its first creation; creating it again on
     * each call changes neither.
     */
    private fun notification(channel: String, text: String, alarm: Boolean): Notification {
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(
                channel, getString(R.string.feat_location_reached_title),
                if (alarm) NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_LOW
            ).apply { if (alarm) vibrationPattern = VIBRATION }
        )
        return NotificationCompat.Builder(this, channel)
            .setSmallIcon(R.drawable.rounded_location_on_24)
            .setContentTitle(getString(if (alarm) R.string.location_reached_arrived_title else R.string.feat_location_reached_title))
            .setContentText(text)
            .setOngoing(!alarm)
            .setCategory(if (alarm) NotificationCompat.CATEGORY_ALARM else NotificationCompat.CATEGORY_SERVICE)
            .setPriority(if (alarm) NotificationCompat.PRIORITY_MAX else NotificationCompat.PRIORITY_LOW)
            .apply { if (alarm) setVibrate(VIBRATION) }
            .build()
    }

    private companion object {
        const val CHANNEL_TRACKING = "location_reached_tracking"
        const val CHANNEL_ALARM = "location_reached_alarm"
        /**
         * Separate ids keep the alarm from replacing the tracking notification.
         */
        const val TRACKING_ID = 7201
        const val ALARM_ID = 7202
        const val UPDATE_MS = 10_000L
        const val UPDATE_METERS = 20f
        /**
         * No delay, then three 800 ms buzzes with 400 ms pauses between them.
         */
        val VIBRATION = longArrayOf(0, 800, 400, 800, 400, 800)
    }
}
