/*
 * Turns geofence broadcasts into background work: it reads the geofencing event, collects the
 * request ids of the geofences that fired, and enqueues a one-time LocationAutomationWorker
 * carrying those ids and the transition type.
 */
package com.qualario.essentials.services.automation.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import com.qualario.essentials.services.automation.LocationAutomationWorker

class GeofenceReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A null event means the intent held no geofencing data, so the broadcast is ignored.
        val geofencingEvent = GeofencingEvent.fromIntent(intent) ?: return
        if (geofencingEvent.hasError()) {
            Log.e(TAG, "Geofence error ${geofencingEvent.errorCode}")
            return
        }

        val triggering = geofencingEvent.triggeringGeofences ?: emptyList<Geofence>()
        // Each geofence's request id is used as the automation id, so geofences must be registered
        // under their automation's id.
        val automationIds = triggering.map { it.requestId }
        // With no triggering geofences there is nothing to run, so no work is enqueued.
        if (automationIds.isEmpty()) return

        // Hand the triggered automation ids and the transition type to the worker
        val work = OneTimeWorkRequestBuilder<LocationAutomationWorker>()
            .setInputData(
                workDataOf(
                    "automation_ids" to automationIds.toTypedArray(),
                    "transition" to geofencingEvent.geofenceTransition
                )
            )
            .build()

        // Enqueueing lets WorkManager run the automations after onReceive returns, outside the
        // broadcast's short lifetime.
        WorkManager.getInstance(context).enqueue(work)
    }

    companion object {
        private const val TAG = "GeofenceReceiver"
    }
}
