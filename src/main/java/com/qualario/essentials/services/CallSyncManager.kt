/*
 * Call sync to the watch: while the feature is on and the app holds the call permissions, each
 * change of the phone's call state (ringing, with the caller's number and contact name; in a call;
 * idle) is sent through the Wearable data layer as one data item at /call_state, which the watch
 * shows. init starts this at process start and follows the feature switch from then on; turning it
 * on sends the current state at once. Sending runs off the main thread; without Google Play
 * services on the phone nothing is sent.
 */
package com.qualario.essentials.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.Uri
import android.provider.ContactsContract
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.domain.model.AppPermission
import com.qualario.essentials.viewmodels.MainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object CallSyncManager {
    private const val PATH = "/call_state"

    /** One send at a time, in the order the states came, so a later item never loses to an earlier one. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
    private var appContext: Context? = null

    /** The application the receiver is registered in, or null while the sync is off. */
    private var listeningIn: Context? = null

    /** The last state the receiver sent and its number; the system may repeat a state without the number. */
    private var lastState: String? = null
    private var lastNumber: String? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val state = intent.getStringExtra(TelephonyManager.EXTRA_STATE) ?: return
            @Suppress("DEPRECATION")
            val number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
            if (number == null && state == lastState && lastNumber != null) return
            lastState = state
            lastNumber = number
            val app = context.applicationContext
            scope.launch { send(app, state, number) }
        }
    }

    /** Held here because SharedPreferences keeps its listeners only weakly. */
    private val switchListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == MainViewModel.KEY_CALL_SYNC_ENABLED) appContext?.let { refresh(it) }
    }

    fun init(context: Context) {
        val app = context.applicationContext
        appContext = app
        // a receiver registered in another Application object went with it
        if (listeningIn !== app) listeningIn = null
        SettingsRepository(app).prefs.registerOnSharedPreferenceChangeListener(switchListener)
        refresh(app)
    }

    private fun refresh(context: Context) {
        val on = SettingsRepository(context).getBoolean(MainViewModel.KEY_CALL_SYNC_ENABLED) &&
            AppPermission.WATCH_CALL_SYNC.isGranted(context)
        if (on && listeningIn !== context) {
            val filter = IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
            listeningIn = context
            lastState = null
            scope.launch { send(context, currentState(context), null) }
        } else if (!on && listeningIn != null) {
            listeningIn?.unregisterReceiver(receiver)
            listeningIn = null
        }
    }

    /** The call state now, in the broadcast's words (TelephonyManager.EXTRA_STATE_*). */
    @Suppress("DEPRECATION")
    private fun currentState(context: Context): String =
        when (context.getSystemService(TelephonyManager::class.java)?.callState) {
            TelephonyManager.CALL_STATE_RINGING -> TelephonyManager.EXTRA_STATE_RINGING
            TelephonyManager.CALL_STATE_OFFHOOK -> TelephonyManager.EXTRA_STATE_OFFHOOK
            else -> TelephonyManager.EXTRA_STATE_IDLE
        }

    private fun send(context: Context, state: String, number: String?) {
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            return
        }
        val request = PutDataMapRequest.create(PATH).apply {
            dataMap.putString("state", state)
            dataMap.putString("number", number.orEmpty())
            dataMap.putString("name", number?.let { contactName(context, it) }.orEmpty())
            dataMap.putLong("time", System.currentTimeMillis())
        }.asPutDataRequest().setUrgent()
        Wearable.getDataClient(context).putDataItem(request)
    }

    /** The contact's name for [number], or null when it is no contact. */
    private fun contactName(context: Context, number: String): String? = runCatching {
        val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
        context.contentResolver.query(uri, arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
    }.getOrNull()
}
