/*
 * Notification sync to the watch: while the feature is on, each notification of another app that
 * the notification listener hears is put in the Wearable data layer as a data item under
 * /notifications/ (its key, app, app name, title, text and time), and deleted again when the
 * notification goes, so the watch shows what the phone shows. Turning the feature off deletes them
 * all. Sending runs off the main thread; without Google Play services on the phone nothing is sent.
 */
package com.qualario.essentials.services

import android.content.Context
import android.net.Uri
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.wearable.DataClient
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.domain.model.ActiveNotificationAlert
import com.qualario.essentials.viewmodels.MainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object NotificationSyncManager {
    private const val PATH = "/notifications"

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Sends [alert] to the watch while the sync is on. */
    fun onPosted(context: Context, alert: ActiveNotificationAlert) {
        if (!isOn(context)) return
        val app = context.applicationContext
        scope.launch {
            val request = PutDataMapRequest.create(path(alert.key)).apply {
                dataMap.putString("key", alert.key)
                dataMap.putString("package", alert.packageName)
                dataMap.putString("app_name", alert.appName.orEmpty())
                dataMap.putString("title", alert.title)
                dataMap.putString("text", alert.text)
                dataMap.putLong("time", alert.timestamp)
            }.asPutDataRequest()
            dataClient(app)?.putDataItem(request)
        }
    }

    /** Takes the notification with [key] off the watch while the sync is on. */
    fun onRemoved(context: Context, key: String) {
        if (!isOn(context)) return
        val app = context.applicationContext
        scope.launch { dataClient(app)?.deleteDataItems(itemUri(path(key))) }
    }

    /** Takes every synced notification off the watch (the feature was turned off). */
    fun clear(context: Context) {
        val app = context.applicationContext
        scope.launch { dataClient(app)?.deleteDataItems(itemUri(PATH), DataClient.FILTER_PREFIX) }
    }

    private fun isOn(context: Context) =
        SettingsRepository(context).getBoolean(MainViewModel.KEY_NOTIFICATION_SYNC_ENABLED)

    private fun path(key: String) = "$PATH/${Uri.encode(key)}"

    /** The data item URI of [path] on every node (the wear scheme, any node as authority). */
    private fun itemUri(path: String): Uri = Uri.Builder().scheme("wear").authority("*").path(path).build()

    private fun dataClient(context: Context): DataClient? =
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
            Wearable.getDataClient(context)
        } else {
            null
        }
}
