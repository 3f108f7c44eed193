/*
 * The rules the device features rest on: caffeinate ends when the screen turns off only when asked
 * to; notification lighting lights only for an allowed app with the feature on; the calendar's
 * next event lies inside the chosen window and skips declined and all-day events; arrival is being
 * within the destination's radius, and a paused destination raises nothing.
 */
package com.qualario.essentials.devicefeatures

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.provider.CalendarContract
import androidx.test.core.app.ApplicationProvider
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.domain.controller.CaffeinateController
import com.qualario.essentials.domain.controller.LocationReachedController
import com.qualario.essentials.domain.controller.NotificationLightingController
import com.qualario.essentials.domain.model.AppSelection
import com.qualario.essentials.domain.model.LocationAlarm
import com.qualario.essentials.services.CaffeinateService
import com.qualario.essentials.utils.CalendarEventUtil
import com.qualario.essentials.viewmodels.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceFeaturesRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val settings = SettingsRepository(app)

    @Test
    fun caffeinateEndsOnScreenOffOnlyWhenAskedTo() {
        // startCommand(0, 1) runs onStartCommand with flags 0 and start id 1, so the service is
        // running before the screen-off broadcast is sent.
        val service = Robolectric.buildService(CaffeinateService::class.java).create().startCommand(0, 1)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        // Robolectric delivers broadcasts on the main looper, so the receiver only runs once the
        // looper is idled; asserting before this would see a service that simply had not heard the
        // broadcast yet.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // isStoppedBySelf turns true only when the service calls stopSelf, so false here shows
        // that screen-off alone leaves caffeinate running.
        assertFalse(shadowOf(service.get()).isStoppedBySelf)
        // The first service is destroyed before the second starts, so only one instance is live
        // when the second screen-off broadcast arrives.
        service.destroy()

        // The flag is set before the second service is created, so the case holds whether the
        // service reads it at start or when the broadcast comes.
        settings.putBoolean(CaffeinateController.KEY_ABORT_SCREEN_OFF, true)
        val second = Robolectric.buildService(CaffeinateService::class.java).create().startCommand(0, 1)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(shadowOf(second.get()).isStoppedBySelf)
        second.destroy()
    }

    @Test
    fun lightingLightsOnlyForAnAllowedAppWithTheFeatureOn() {
        // chat is listed and allowed; mail is listed but not allowed; a third package is never
        // listed.
        NotificationLightingController.saveAllowedApps(
            app, listOf(AppSelection("com.example.chat", true), AppSelection("com.example.mail", false))
        )
        // With the feature switch still off, even the allowed app gets no lighting, so both the
        // switch and the app must agree.
        assertFalse(NotificationLightingController.shouldLight(app, "com.example.chat"))
        settings.putBoolean(MainViewModel.KEY_NOTIFICATION_LIGHTING_ENABLED, true)
        assertTrue(NotificationLightingController.shouldLight(app, "com.example.chat"))
        // Once the switch is on, a listed app that is not allowed and an app missing from the list
        // (next line) both stay dark.
        assertFalse(NotificationLightingController.shouldLight(app, "com.example.mail"))
        assertFalse(NotificationLightingController.shouldLight(app, "com.example.other"))
    }

    /**
     * Adds one instance row to CalendarProviderStandIn, starting inMinutes from now and lasting 30
     * minutes (1_800_000 ms), all on calendar id 1; for example, inMinutes = 20 gives begin = now
     * + 1_200_000 ms.
     */
    private fun event(id: Long, title: String, inMinutes: Long, allDay: Boolean = false, status: Int = 1) {
        val begin = System.currentTimeMillis() + inMinutes * 60_000
        // The map keys are CalendarContract.Instances column names, so a query that reads those
        // columns finds these values.
        CalendarProviderStandIn.instances += mapOf(
            CalendarContract.Instances.EVENT_ID to id, CalendarContract.Instances.TITLE to title,
            CalendarContract.Instances.BEGIN to begin, CalendarContract.Instances.END to begin + 1_800_000,
            CalendarContract.Instances.ALL_DAY to if (allDay) 1 else 0,
            CalendarContract.Instances.SELF_ATTENDEE_STATUS to status, CalendarContract.Instances.CALENDAR_ID to 1L
        )
    }

    @Test
    fun nextEventLiesInsideTheWindowAndSkipsDeclinedAndAllDayEvents() {
        // The calendar query needs READ_CALENDAR granted to the app before it is run.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR)
        // Registering under CalendarContract.AUTHORITY sends the util's resolver queries to this
        // provider.
        Robolectric.setupContentProvider(CalendarProviderStandIn::class.java, CalendarContract.AUTHORITY)
        // instances is reached through the class rather than an instance, so rows can remain from
        // an earlier test; clearing leaves exactly the three events below.
        CalendarProviderStandIn.instances.clear()
        event(1, "Declined", 5, status = CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED)
        event(2, "Holiday", 10, allDay = true)
        event(3, "Standup", 20)
        // A 15-minute window ends before Standup at 20 minutes, the declined event at 5 is skipped
        // and the all-day one at 10 is left out by default, so nothing remains.
        assertNull(CalendarEventUtil.queryNextUpcomingEvent(app, "15m", emptySet()))
        // A 30-minute window reaches Standup at 20 minutes, which is the only event not skipped.
        assertEquals("Standup", CalendarEventUtil.queryNextUpcomingEvent(app, "30m", emptySet())?.title)
        // With showAllDay, Holiday at 10 minutes counts and comes before Standup at 20, so it is
        // the one returned.
        assertEquals("Holiday", CalendarEventUtil.queryNextUpcomingEvent(app, "30m", emptySet(), showAllDay = true)?.title)
        // A non-empty set that holds neither calendar id 1 nor Standup's id 3 returns nothing,
        // whereas the empty sets above put no limit on the results.
        assertNull(CalendarEventUtil.queryNextUpcomingEvent(app, "30m", setOf(2L)))
    }

    @Test
    fun arrivalIsWithinTheRadiusAndAPausedDestinationRaisesNothing() {
        // Destination id "a" with a 300 m radius; the test points below differ from it only in
        // latitude.
        val alarm = LocationAlarm("a", "Station", 52.5251, 13.3694, radiusMeters = 300f)
        fun at(lat: Double) = Location("gps").apply { latitude = lat; longitude = 13.3694 }
        // The test points lie 0.0019° and 0.0039° of latitude north of the destination; at roughly
        // 111 km per degree, they fall inside and outside the 300 m radius.
        assertTrue(LocationReachedController.isArrived(alarm, at(52.5270)))   // about 210 m
        assertFalse(LocationReachedController.isArrived(alarm, at(52.5290)))  // about 430 m

        // The alarm is saved and started before it is paused, so onLocation has an active
        // destination to check.
        LocationReachedController.save(app, alarm)
        LocationReachedController.start(app, "a")
        LocationReachedController.setPaused(app, "a", true)
        // The fix sits exactly on the destination, yet nothing is raised while the alarm is
        // paused.
        assertNull(LocationReachedController.onLocation(app, at(52.5251)))
        LocationReachedController.setPaused(app, "a", false)
        // The same fix, once the alarm is unpaused, returns the saved alarm.
        assertEquals("Station", LocationReachedController.onLocation(app, at(52.5251))?.name)
        // activeId is cleared on arrival, so the destination stops being tracked once it has been
        // reached.
        assertNull(LocationReachedController.activeId.value)
    }
}
