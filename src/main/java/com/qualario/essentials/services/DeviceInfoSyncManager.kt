/*
 * Keeps the watch up to date with the phone's state through the Wearable data layer: one data item
 * at /device_info with the battery level, whether the phone is charging and, while "sync sound
 * mode" is on, the ringer mode (normal, vibrate, silent), and the order of the watch controls. init (run off the main thread at process
 * start) listens for battery and ringer changes and sends the first item; forceSync sends it at
 * once, e.g. after a watch setting changed. The data layer passes an item on only when its content
 * changed. Without Google Play services on the phone nothing is sent.
 */
package com.qualario.essentials.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.BatteryManager
import androidx.core.content.ContextCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import com.qualario.essentials.data.repository.SettingsRepository

object DeviceInfoSyncManager {
    /** Whether the watch follows the phone's sound mode (the Sync sound mode watch feature). */
    const val KEY_SYNC_SOUND_MODE = "watch_sync_sound_mode_enabled"

    /** The watch controls' ids in the order the Watch controls page saved, comma-separated. */
    const val KEY_WATCH_CONTROLS_ORDER = "watch_controls_order"

    private const val PATH = "/device_info"

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            forceSync(context)
        }
    }

    /** The application the receiver listens in; init registers it once per application. */
    @Volatile
    private var listeningIn: Context? = null

    fun init(context: Context) {
        val appContext = context.applicationContext
        if (listeningIn !== appContext) {
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_BATTERY_CHANGED)
                addAction(AudioManager.RINGER_MODE_CHANGED_ACTION)
            }
            ContextCompat.registerReceiver(appContext, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
            listeningIn = appContext
        }
        forceSync(appContext)
    }

    fun forceSync(context: Context) {
        val appContext = context.applicationContext
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(appContext) != ConnectionResult.SUCCESS) {
            return
        }
        val battery = appContext.getSystemService(BatteryManager::class.java)!!
        val request = PutDataMapRequest.create(PATH).apply {
            dataMap.putInt("battery_level", battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY))
            dataMap.putBoolean("charging", battery.isCharging)
            val settings = SettingsRepository(appContext)
            settings.getString(KEY_WATCH_CONTROLS_ORDER)?.let { dataMap.putString("controls_order", it) }
            if (settings.getBoolean(KEY_SYNC_SOUND_MODE)) {
                dataMap.putInt("ringer_mode", appContext.getSystemService(AudioManager::class.java)!!.ringerMode)
            }
        }.asPutDataRequest().setUrgent()
        Wearable.getDataClient(appContext).putDataItem(request)
    }
}
