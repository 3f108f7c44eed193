/*
 * Location reached: the saved destinations (LocationAlarm, kept as JSON in the app's settings) and
 * the one being tracked. start tracks a destination with LocationReachedService, which follows the
 * device's location and raises the alarm on arrival, that is once the device is within the
 * destination's radius; stop ends the tracking, pause and resume hold it. Tracking state is a flow,
 * so the screen follows it.
 */
package com.qualario.essentials.domain.controller

import android.content.Context
import android.content.Intent
import android.location.Location
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.domain.model.LocationAlarm
import com.qualario.essentials.services.LocationReachedService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object LocationReachedController {
    private const val KEY_ALARMS = "location_reached_alarms"
    private const val KEY_ACTIVE = "location_reached_active_id"

    private val alarmsFlow = MutableStateFlow<List<LocationAlarm>>(emptyList())
    private val activeFlow = MutableStateFlow<String?>(null)

    /** The saved destinations, as last read or written; [load] reads them. */
    val alarms: StateFlow<List<LocationAlarm>> = alarmsFlow.asStateFlow()

    /** The id of the destination being tracked, or null. */
    val activeId: StateFlow<String?> = activeFlow.asStateFlow()

    fun load(context: Context) {
        val settings = SettingsRepository(context)
        alarmsFlow.value = runCatching {
            Gson().fromJson<List<LocationAlarm>>(settings.getString(KEY_ALARMS), object : TypeToken<List<LocationAlarm>>() {}.type)
        }.getOrNull().orEmpty()
        activeFlow.value = settings.getString(KEY_ACTIVE)?.takeIf { id -> alarmsFlow.value.any { it.id == id } }
    }

    /** Adds [alarm], or replaces the saved one with its id. */
    fun save(context: Context, alarm: LocationAlarm) {
        load(context)
        val list = alarmsFlow.value
        write(context, if (list.any { it.id == alarm.id }) list.map { if (it.id == alarm.id) alarm else it } else list + alarm)
    }

    fun delete(context: Context, id: String) {
        if (activeFlow.value == id) stop(context)
        load(context)
        write(context, alarmsFlow.value.filterNot { it.id == id })
    }

    fun start(context: Context, id: String) {
        setActive(context, id)
        update(context, id) { it.copy(isPaused = false) }
        ContextCompat.startForegroundService(context, Intent(context, LocationReachedService::class.java))
    }

    fun stop(context: Context) {
        activeFlow.value?.let { id -> update(context, id) { it.copy(isPaused = false) } }
        setActive(context, null)
        context.stopService(Intent(context, LocationReachedService::class.java))
    }

    fun setPaused(context: Context, id: String, paused: Boolean) = update(context, id) { it.copy(isPaused = paused) }

    /** Whether [location] is within [alarm]'s radius of its destination. */
    fun isArrived(alarm: LocationAlarm, location: Location): Boolean {
        val distance = FloatArray(1)
        Location.distanceBetween(location.latitude, location.longitude, alarm.latitude, alarm.longitude, distance)
        return distance[0] <= alarm.radiusMeters
    }

    /**
     * Takes a location update for the tracked destination: on arrival it records the time, ends
     * the tracking and returns the destination, so the caller raises the alarm; else null.
     */
    fun onLocation(context: Context, location: Location): LocationAlarm? {
        load(context)
        val alarm = alarmsFlow.value.firstOrNull { it.id == activeFlow.value } ?: return null
        if (alarm.isPaused || !isArrived(alarm, location)) return null
        update(context, alarm.id) { it.copy(lastTravelled = System.currentTimeMillis()) }
        setActive(context, null)
        return alarm
    }

    private fun update(context: Context, id: String, change: (LocationAlarm) -> LocationAlarm) {
        load(context)
        write(context, alarmsFlow.value.map { if (it.id == id) change(it) else it })
    }

    private fun setActive(context: Context, id: String?) {
        val settings = SettingsRepository(context)
        if (id == null) settings.prefs.edit().remove(KEY_ACTIVE).apply() else settings.putString(KEY_ACTIVE, id)
        activeFlow.value = id
    }

    private fun write(context: Context, alarms: List<LocationAlarm>) {
        SettingsRepository(context).putString(KEY_ALARMS, Gson().toJson(alarms))
        alarmsFlow.value = alarms
    }
}
