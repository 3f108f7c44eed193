/*
 * Registers with Play services' geofencing one geofence per ArriveAtLocation or LeaveLocation
 * automation: a circle around the place, named by the automation's id, watching entry for
 * arrivals and exit for departures. Geofencing then broadcasts to GeofenceReceiver, which hands
 * the automation ids to LocationAutomationWorker. Every change of the automations replaces the
 * whole set; stop removes it. Geofences need the location permission (in the background, the
 * background one too); without it none is registered. A geofence registered while the phone is
 * already inside does not fire at once.
 */
package com.qualario.essentials.services.automation.modules

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.qualario.essentials.domain.diy.Automation
import com.qualario.essentials.domain.diy.Trigger
import com.qualario.essentials.domain.model.AppPermission
import com.qualario.essentials.services.automation.receivers.GeofenceReceiver

class LocationModule : AutomationModule {
    override val id: String = ID

    private var appContext: Context? = null

    override fun start(context: Context) {
        appContext = context.applicationContext
    }

    override fun stop(context: Context) {
        LocationServices.getGeofencingClient(context).removeGeofences(pendingIntent(context))
        appContext = null
    }

    @SuppressLint("MissingPermission") // checked through AppPermission.LOCATION
    override fun updateAutomations(automations: List<Automation>) {
        val context = appContext ?: return
        val client = LocationServices.getGeofencingClient(context)
        val geofences = automations
            .filter { it.type == Automation.Type.TRIGGER }
            .mapNotNull { geofence(it) }
        client.removeGeofences(pendingIntent(context))
        if (geofences.isEmpty()) return
        if (!AppPermission.LOCATION.isGranted(context)) {
            Log.w(TAG, "Location permission missing: ${geofences.size} place automations not registered")
            return
        }
        val request = GeofencingRequest.Builder()
            .setInitialTrigger(0)
            .addGeofences(geofences)
            .build()
        client.addGeofences(request, pendingIntent(context))
            .addOnFailureListener { Log.w(TAG, "Geofences not registered", it) }
    }

    private fun geofence(automation: Automation): Geofence? {
        val (latitude, longitude, radius, transition) = when (val trigger = automation.trigger) {
            is Trigger.ArriveAtLocation ->
                Place(trigger.latitude, trigger.longitude, trigger.radius, Geofence.GEOFENCE_TRANSITION_ENTER)
            is Trigger.LeaveLocation ->
                Place(trigger.latitude, trigger.longitude, trigger.radius, Geofence.GEOFENCE_TRANSITION_EXIT)
            else -> return null
        }
        return Geofence.Builder()
            .setRequestId(automation.id)
            .setCircularRegion(latitude, longitude, radius)
            .setExpirationDuration(Geofence.NEVER_EXPIRE)
            .setTransitionTypes(transition)
            .build()
    }

    private data class Place(val latitude: Double, val longitude: Double, val radius: Float, val transition: Int)

    /** Geofencing fills the event into the intent, so from Android 12 it must be mutable. */
    private fun pendingIntent(context: Context): PendingIntent {
        val mutable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        return PendingIntent.getBroadcast(
            context, 0, Intent(context, GeofenceReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or mutable
        )
    }

    companion object {
        const val ID = "location_module"
        private const val TAG = "LocationModule"
    }
}
