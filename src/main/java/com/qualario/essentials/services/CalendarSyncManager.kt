/*
 * Calendar sync to the watch: while the feature is on and the app may read calendars, the events of
 * the coming week in the chosen calendars (all when none is chosen) are sent through the Wearable
 * data layer as one data item at /calendar_events (title, start, end, all-day, calendar name and
 * colour of each), and sent again whenever the calendars change. init starts this at process start
 * and follows the feature switch from then on. Reading and sending run off the main thread;
 * without Google Play services on the phone nothing is sent.
 */
package com.qualario.essentials.services

import android.content.Context
import android.content.SharedPreferences
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.CalendarContract
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.wearable.DataMap
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.domain.model.AppPermission
import com.qualario.essentials.viewmodels.MainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object CalendarSyncManager {
    private const val PATH = "/calendar_events"

    /** The calendar ids (as strings) chosen for the sync; empty or missing means all calendars. */
    private const val KEY_SELECTED_CALENDARS = "calendar_sync_selected_calendars"
    private const val WEEK_MS = 7L * 24 * 60 * 60 * 1000

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var appContext: Context? = null

    /** The application the observer is registered in, or null while the sync is off. */
    private var observingIn: Context? = null

    private val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) {
            appContext?.let { context -> scope.launch { sync(context) } }
        }
    }

    /** Held here because SharedPreferences keeps its listeners only weakly. */
    private val switchListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == MainViewModel.KEY_CALENDAR_SYNC_ENABLED || key == KEY_SELECTED_CALENDARS) {
            appContext?.let { refresh(it) }
        }
    }

    fun init(context: Context) {
        val app = context.applicationContext
        appContext = app
        SettingsRepository(app).prefs.registerOnSharedPreferenceChangeListener(switchListener)
        refresh(app)
    }

    private fun refresh(context: Context) {
        val on = SettingsRepository(context).getBoolean(MainViewModel.KEY_CALENDAR_SYNC_ENABLED) &&
            AppPermission.READ_CALENDAR.isGranted(context)
        if (on && observingIn !== context) {
            context.contentResolver.registerContentObserver(CalendarContract.CONTENT_URI, true, observer)
            observingIn = context
        } else if (!on && observingIn != null) {
            observingIn?.contentResolver?.unregisterContentObserver(observer)
            observingIn = null
        }
        if (on) scope.launch { sync(context) }
    }

    private fun sync(context: Context) {
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            return
        }
        val selected = SettingsRepository(context).prefs.getStringSet(KEY_SELECTED_CALENDARS, null).orEmpty()
        val projection = arrayOf(
            CalendarContract.Instances.CALENDAR_ID,
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.ALL_DAY,
            CalendarContract.Instances.CALENDAR_DISPLAY_NAME,
            CalendarContract.Instances.DISPLAY_COLOR
        )
        val now = System.currentTimeMillis()
        val events = ArrayList<DataMap>()
        CalendarContract.Instances.query(context.contentResolver, projection, now, now + WEEK_MS)?.use { cursor ->
            while (cursor.moveToNext()) {
                if (selected.isNotEmpty() && cursor.getLong(0).toString() !in selected) continue
                events += DataMap().apply {
                    putString("title", cursor.getString(1).orEmpty())
                    putLong("begin", cursor.getLong(2))
                    putLong("end", cursor.getLong(3))
                    putBoolean("all_day", cursor.getInt(4) == 1)
                    putString("calendar", cursor.getString(5).orEmpty())
                    putInt("color", cursor.getInt(6))
                }
            }
        }
        val request = PutDataMapRequest.create(PATH).apply {
            dataMap.putDataMapArrayList("events", events)
        }.asPutDataRequest()
        Wearable.getDataClient(context).putDataItem(request)
    }
}
