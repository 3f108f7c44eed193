/*
 * The device features' jobs from their screens in FeatureSettingsActivity (and the tools section),
 * with the host's part played by the test: the system starts and destroys the services, delivers
 * notifications to the listener and location updates; the calendar provider is a stand-in.
 * Caffeinate keeps the screen awake until its timeout; notification lighting lights the chosen
 * edge for an allowed app and its preview goes away by itself; Hilight says when the phone lacks
 * it, and on a phone the device check accepts (its LEDs in the shell stand-in's files) its two
 * switches let notifications glow and progress light the LEDs; a saved destination raises the alarm on arrival and stops and restarts from its card, and its tracking stops when location is off; the
 * lock-screen choices read back; the tools write the presets; channels list sorted and keep the
 * choice; calendars keep each feature's own selection.
 */
package com.qualario.essentials.devicefeatures

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.Process
import android.provider.CalendarContract
import android.provider.Settings
import android.service.notification.StatusBarNotification
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsOff
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.qualario.essentials.FeatureSettingsActivity
import com.qualario.essentials.R
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.domain.controller.CaffeinateController
import com.qualario.essentials.domain.controller.LocationReachedController
import com.qualario.essentials.domain.controller.NotificationLightingController
import com.qualario.essentials.domain.model.AppSelection
import com.qualario.essentials.domain.model.LocationAlarm
import com.qualario.essentials.domain.model.LockscreenShortcutSide
import com.qualario.essentials.domain.model.NotificationLightingSide
import com.qualario.essentials.domain.model.NotificationLightingStyle
import com.qualario.essentials.services.CaffeinateService
import com.qualario.essentials.services.LocationReachedService
import com.qualario.essentials.services.NotificationListener
import com.qualario.essentials.ui.composables.HoryvoToolsSection
import com.qualario.essentials.utils.DeviceUtils
import com.qualario.essentials.viewmodels.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSettings
import java.time.Duration
import rikka.shizuku.Shizuku
import stubs.shizuku.ShizukuServerStandIn

/**
 * Every test drives a screen of FeatureSettingsActivity (or the tools composable) and then does
 * the system's part itself: it builds the services from the intents the app asked to start,
 * delivers notifications and locations, and moves the main looper's clock with idle().
 */
@RunWith(RobolectricTestRunner::class)
class DeviceFeaturesJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * These are the same preferences the screens write, so tests can prefill values before open()
     * and read the saved choices after the activity has closed.
     */
    private val settings = SettingsRepository(app)

    /** The view models of this test's activities get this test's Application, not the run's first. */
    @Before
    fun forgetTheFirstApplication() {
        // Sets the private static field to null through reflection; if the lifecycle library names
        // the field differently, getDeclaredField throws and every test fails here.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    /**
     * use closes the scenario after block, which destroys the activity, so the next open() starts
     * a new one and anything it shows must come from saved state.
     */
    private fun open(feature: String, block: () -> Unit) =
        ActivityScenario.launch<FeatureSettingsActivity>(
            Intent(app, FeatureSettingsActivity::class.java).putExtra("feature", feature)
        ).use { block() }

    /**
     * Formats the resource with args, e.g. caffeinate_timeout_minutes with 5.
     */
    private fun text(res: Int, vararg args: Any) = app.getString(res, *args)

    /**
     * hasText matches the whole text, not a substring, and the wait fails after 5,000 ms.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * idleFor runs the main looper's tasks that fall due within the duration and moves its clock
     * that far; Duration.ZERO runs only the tasks due now.
     */
    private fun idle(duration: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    /** Hands a notification of [pkg] on [channel] to the app's listener, as the system would. */
    private fun post(
        pkg: String,
        channel: String = "default",
        notification: Notification = Notification.Builder(app, channel).setContentTitle("Hello").build()
    ) {
        // Each post builds a new listener instance, so nothing held in one listener instance
        // carries over to the next post.
        val listener = Robolectric.buildService(NotificationListener::class.java).create().get()
        // Every notification goes out with id 1, no tag, uid 0 and a post time of 0, under the
        // test process's user.
        listener.onNotificationPosted(
            StatusBarNotification(pkg, pkg, 1, null, 0, 0, notification, Process.myUserHandle(), null, 0L)
        )
    }

    /**
     * The switch is the toggleable node inside the node that carries the Caffeinate description
     * text.
     */
    private val caffeinateSwitch = isToggleable() and hasAnyAncestor(hasText(text(R.string.feat_caffeinate_desc)))

    @Test
    fun caffeinateKeepsTheScreenAwakeUntilItsTimeout() {
        open("Caffeinate") {
            // The 5-minute timeout is chosen before the switch goes on, and the idle steps below
            // are timed against it.
            compose.onNodeWithText(text(R.string.caffeinate_timeout_minutes, 5)).performScrollTo().performClick()
            compose.onNode(caffeinateSwitch).performScrollTo().performClick()
            // The switch only asks for the service; the test takes that intent and creates the
            // service with it, as the system would.
            val started = shadowOf(app).nextStartedService
            assertEquals(CaffeinateService::class.java.name, started.component?.className)

            // startCommand(0, 1) delivers the intent with no flags and start id 1.
            val service = Robolectric.buildService(CaffeinateService::class.java, started).create().startCommand(0, 1)
            assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
            assertTrue(CaffeinateController.isActive.value)
            compose.onNode(caffeinateSwitch).assertIsOn()

            // Four minutes in, one short of the 5-minute timeout, the service is still running;
            // one more minute makes 5, and it stops itself.
            idle(Duration.ofMinutes(4))
            assertFalse(shadowOf(service.get()).isStoppedBySelf)
            idle(Duration.ofMinutes(1))
            assertTrue(shadowOf(service.get()).isStoppedBySelf)
            // Stopping itself doesn't destroy the service under Robolectric; destroy plays the
            // system's part, after which the wake lock must be released.
            service.destroy()
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
            // Waits for the controller's flag to drop before checking that the switch shows off.
            compose.waitUntil(5_000) { !CaffeinateController.isActive.value }
            compose.onNode(caffeinateSwitch).assertIsOff()
        }
    }

    @Test
    fun notificationLightingLightsTheChosenEdgeAndThePreviewGoesAway() {
        ShadowSettings.setCanDrawOverlays(true)
        // Lighting is switched on and com.example.chat allowed before the screen opens, so the
        // later post from that package qualifies.
        settings.putBoolean(MainViewModel.KEY_NOTIFICATION_LIGHTING_ENABLED, true)
        NotificationLightingController.saveAllowedApps(app, listOf(AppSelection("com.example.chat", true)))
        open("Notification lighting") {
            // The overlay made for the later notification must carry the side and style chosen
            // here.
            compose.onNodeWithText(text(R.string.notification_lighting_side_left)).performScrollTo().performClick()
            compose.onNodeWithText(text(R.string.notification_lighting_style_system)).performScrollTo().performClick()

            // The preview puts an overlay up at once; 5 seconds of looper time later it is gone.
            compose.onNodeWithText(text(R.string.notification_lighting_preview)).performScrollTo().performClick()
            assertNotNull(NotificationLightingController.overlay)
            idle(Duration.ofSeconds(5))
            assertNull(NotificationLightingController.overlay)
        }
        // Posted after the activity has closed, so lighting must work without the settings screen
        // open.
        post("com.example.chat")
        // The !! fails with a NullPointerException if the post made no overlay.
        val light = NotificationLightingController.overlay!!
        assertEquals(NotificationLightingSide.LEFT, light.side)
        assertEquals(NotificationLightingStyle.SYSTEM, light.style)
        // The controller keeps the overlay in shared state, so it is removed here before other
        // tests run.
        NotificationLightingController.remove()
    }

    @Test
    fun hilightSaysSoOnAPhoneWithoutTheLights() {
        // This test sets no manufacturer, so the screen must report the feature as unsupported;
        // the other Hilight test empties the accepted set again in its finally block.
        open("Hilight") { waitForText(text(R.string.hilight_unsupported)) }
    }

    @Test
    fun hilightOnAPhoneWithTheLightsGlowsForNotificationsAndFollowsProgress() {
        // a phone the device check accepts, its LED class device, the shell and notification access
        ShadowBuild.setManufacturer("HilightMaker")
        // The accepted set is lowercase while the manufacturer is mixed case, so the test passes
        // only if the device check ignores case.
        DeviceUtils.hilightManufacturers = setOf("hilightmaker")
        // Both LED files start at zero, so any later value comes from the app's writes.
        val led = "/sys/class/leds/hilight_0"
        val shizuku = ShizukuServerStandIn(app, true).apply {
            deviceFiles["$led/multi_intensity"] = "0 0 0"
            deviceFiles["$led/brightness"] = "0"
        }
        Shizuku.onBinderReceived(shizuku, app.packageName)
        // Lists the app's NotificationListener as an enabled listener, which is how notification
        // access appears in secure settings.
        Settings.Secure.putString(
            app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, NotificationListener::class.java).flattenToString()
        )
        // Polls by the wall clock every 20 ms for up to 5 s, because the LED state is read from
        // the shell's recorded files and commands, not from the screen.
        fun awaitLed(what: String, condition: () -> Boolean) {
            val end = System.currentTimeMillis() + 5_000
            while (!condition()) {
                assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
                Thread.sleep(20)
            }
        }
        try {
            open("Hilight") {
                for (res in listOf(R.string.feat_hilight_notifications_title, R.string.feat_hilight_progress_title)) {
                    waitForText(text(res))
                    // The switch is found as a sibling of its title text, a relation that holds in
                    // the unmerged tree.
                    compose.onNode(isToggleable() and hasAnySibling(hasText(text(res))), useUnmergedTree = true).performClick()
                }
            }
            // Both switches must have been saved once the activity has closed.
            assertTrue(settings.getBoolean(MainViewModel.KEY_HILIGHT_NOTIFICATIONS_ENABLED))
            assertTrue(settings.getBoolean(MainViewModel.KEY_HILIGHT_PROGRESS_ENABLED))

            // Color.RED splits into red 255, green 0 and blue 0, which is the "255 0 0" expected
            // in multi_intensity.
            post("com.example.chat", notification = Notification.Builder(app, "default").setColor(Color.RED).build())
            // the glow lights them in red at full brightness, then turns them off after its time
            awaitLed("the glow") { shizuku.deviceFiles["$led/multi_intensity"] == "255 0 0" }
            assertTrue(shizuku.commands.any { "echo 255 > $led/brightness" in it })
            // The glow ends by writing 0 to brightness, and the file must then read "0" again.
            awaitLed("the glow's end") { shizuku.commands.any { "echo 0 > $led/brightness" in it } }
            awaitLed("the LEDs off") { shizuku.deviceFiles["$led/brightness"] == "0" }

            // Progress of 40 out of 100 gives 40 / 100 × 255 = 102 for brightness, and Color.BLUE
            // gives "0 0 255".
            post("com.example.files", notification = Notification.Builder(app, "default")
                .setColor(Color.BLUE).setProgress(100, 40, false).build())
            awaitLed("the progress") { shizuku.deviceFiles["$led/brightness"] == "102" }
            assertEquals("0 0 255", shizuku.deviceFiles["$led/multi_intensity"])
        } finally {
            DeviceUtils.hilightManufacturers = emptySet()
            Shizuku.onBinderReceived(null, app.packageName)
        }
    }

    @Test
    fun aSavedDestinationRaisesTheAlarmOnArrivalAndStopsAndRestartsFromItsCard() {
        // Fine location is granted and GPS is on, with a last known position at 48.8584, 2.2945,
        // before the screen opens.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, location(48.8584, 2.2945))
        open("Location reached") {
            compose.onNodeWithText(text(R.string.location_reached_add_destination)).performScrollTo().performClick()
            waitForText(text(R.string.location_reached_save_btn))
            // The first editable field takes the name "Tower".
            compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("Tower")
            compose.onNodeWithText(text(R.string.location_reached_save_btn)).performClick()
            waitForText("Tower")

            // After saving, the card's Start button begins tracking; the test then creates the
            // service the app asked for.
            compose.onNode(hasContentDescription("Start")).performScrollTo().performClick()
            val started = shadowOf(app).nextStartedService
            assertEquals(LocationReachedService::class.java.name, started.component?.className)
            Robolectric.buildService(LocationReachedService::class.java, started).create().startCommand(0, 1)
            // 48.9 is about 0.0416° of latitude north, close to 4.6 km away, so even 11 s later no
            // arrival text may exist.
            locations.simulateLocation(location(48.9, 2.2945))
            idle(Duration.ofSeconds(11))
            assertFalse(notificationTexts().contains(text(R.string.location_reached_arrived_text, "Tower")))
            // 0.0001° north and east is about 11 m and 7 m, roughly 13 m from the saved point, and
            // the arrival notification must follow.
            locations.simulateLocation(location(48.8585, 2.2946))
            idle()
            assertTrue(notificationTexts().contains(text(R.string.location_reached_arrived_text, "Tower")))
            // Arrival clears the active alarm and records lastTravelled on the one saved alarm;
            // single fails if there are none or several.
            assertNull(LocationReachedController.activeId.value)
            assertNotNull(LocationReachedController.alarms.value.single().lastTravelled)

            // Pressing Start again, then Restart, asks for the service once more; Stop then clears
            // the active alarm, and the Start button returns.
            compose.onNode(hasContentDescription("Start")).performScrollTo().performClick()
            compose.onNodeWithText(text(R.string.location_reached_restart_btn)).performScrollTo().performClick()
            assertEquals(LocationReachedService::class.java.name, shadowOf(app).nextStartedService.component?.className)
            compose.onNodeWithText(text(R.string.action_stop)).performScrollTo().performClick()
            assertNull(LocationReachedController.activeId.value)
            compose.onNode(hasContentDescription("Start")).assertExists()
        }
    }

    @Test
    fun trackingStartedWithLocationOffStopsTheService() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        // Tracking is started through the controller, without the screen, while both the GPS and
        // network providers are off.
        LocationReachedController.save(app, LocationAlarm("tower", "Tower", 48.8584, 2.2945))
        LocationReachedController.start(app, "tower")

        val started = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(LocationReachedService::class.java, started).create().startCommand(0, 1)
        // The service must stop itself as soon as its first command is handled.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    private fun location(lat: Double, lng: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lng
        // The time fields are set to now rather than left at zero.
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
    }

    /**
     * A notification with no text maps to "null", since Kotlin's toString on a null CharSequence
     * gives that string.
     */
    private fun notificationTexts() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }

    @Test
    fun lockScreenClockAndShortcutsSaveAndReadBack() {
        val camera = text(R.string.diy_action_open_camera)
        open("Lock screen shortcuts") {
            // Index 0 is the first camera switch; the saved LEFT key below shows it belongs to the
            // left side, and index 1 must stay off.
            compose.onAllNodes(isToggleable() and hasText(camera))[0].performScrollTo().performClick()
            compose.onNodeWithText(text(R.string.lock_screen_clock_small)).performScrollTo().performClick()
        }
        assertEquals("OpenCamera", settings.getString(LockscreenShortcutSide.LEFT.prefKey))
        // The small clock choice writes 0 to this secure setting.
        assertEquals(0, Settings.Secure.getInt(app.contentResolver, "lockscreen_use_double_line_clock"))
        // Reopening reads both choices back from what was saved.
        open("Lock screen shortcuts") {
            compose.onAllNodes(isToggleable() and hasText(camera))[0].assertIsOn()
            compose.onAllNodes(isToggleable() and hasText(camera))[1].assertIsOff()
            compose.onNode(isToggleable() and hasText(text(R.string.lock_screen_clock_small))).assertIsOn()
        }
    }

    @Test
    fun toolsWriteTheTimeoutPresetAndCopyAPassword() {
        // Allows the WRITE_SETTINGS app op for this app, so the screen timeout tool can write
        // Settings.System.
        shadowOf(app.getSystemService(android.app.AppOpsManager::class.java))
            .setMode(android.app.AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.packageName, android.app.AppOpsManager.MODE_ALLOWED)
        // The tools composable is hosted in a bare ComponentActivity, and its section is swapped
        // with setContent in the same activity.
        ActivityScenario.launch(ComponentActivity::class.java).use { scenario ->
            scenario.onActivity { it.setContent { HoryvoToolsSection("Display") } }
            compose.onNodeWithText("Screen timeout").performClick()
            // Clicks the list item at position 2, the third; the check that follows expects 60,000
            // ms, which is one minute.
            ShadowAlertDialog.getLatestAlertDialog().listView.performItemClick(null, 2, 2)
            assertEquals(60_000, Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT))
            scenario.onActivity { it.setContent { HoryvoToolsSection("Security") } }
            compose.onNodeWithText("Generate password").performClick()
            val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
            // The copied password must be 20 characters long.
            assertEquals(20, clip.length)
        }
    }

    @Test
    fun channelsListSortedByNameAndKeepTheChoice() {
        // Three channels from two packages: the snoozing screen must list the system package's
        // two, and the power saving screen must list the maps package's navigation channel.
        post("android", "usb_debugging")
        post("android", "alerts_overlay")
        post("com.google.android.apps.maps", "navigation")
        open("Notification snoozing") {
            waitForText("usb_debugging")
            // "alerts_overlay" sorts before "usb_debugging" by name, so its node must sit higher
            // on screen.
            val first = compose.onNodeWithText("alerts_overlay").fetchSemanticsNode().positionInRoot.y
            assertTrue(first < compose.onNodeWithText("usb_debugging").fetchSemanticsNode().positionInRoot.y)
            compose.onNode(isToggleable() and hasText("usb_debugging")).performScrollTo().performClick()
        }
        // single fails if the channel is missing from the saved list or appears there twice.
        assertTrue(settings.getSnoozeChannels().single { it.id == "usb_debugging" }.isEnabled)
        open("Maps power saving mode") {
            compose.onNode(isToggleable() and hasText("navigation")).performScrollTo().performClick()
        }
        // A third open must show the navigation choice kept after the second one closed.
        open("Maps power saving mode") { compose.onNode(isToggleable() and hasText("navigation")).assertIsOn() }
    }

    @Test
    fun calendarSyncAndStatusGlanceKeepTheirOwnCalendarSelection() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR)
        // Registers CalendarProviderStandIn under the calendar authority; its calendar rows live
        // in its companion, so they are cleared before this test adds its own.
        Robolectric.setupContentProvider(CalendarProviderStandIn::class.java, CalendarContract.AUTHORITY)
        CalendarProviderStandIn.calendars.clear()
        // Work has id 1 and Home id 2; at the end the saved selections hold these ids as strings.
        listOf(1L to "Work", 2L to "Home").forEach { (id, name) ->
            CalendarProviderStandIn.calendars += mapOf(
                CalendarContract.Calendars._ID to id, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME to name,
                CalendarContract.Calendars.ACCOUNT_NAME to "me@example.com", CalendarContract.Calendars.CALENDAR_COLOR to 0
            )
        }
        open("Calendar Sync") {
            waitForText("Work")
            compose.onNode(isToggleable() and hasText("Work")).performScrollTo().performClick()
        }
        open("Status glance") {
            waitForText("Home")
            compose.onNode(isToggleable() and hasText("Home")).performScrollTo().performClick()
            // Work was picked in Calendar Sync but must stay off here, because each feature keeps
            // its own selection.
            compose.onNode(isToggleable() and hasText("Work")).assertIsOff()
        }
        open("Calendar Sync") {
            waitForText("Work")
            // Retries until the saved selection shows, since it may appear later than the calendar
            // names.
            compose.waitUntil(5_000) {
                runCatching { compose.onNode(isToggleable() and hasText("Work")).assertIsOn() }.isSuccess
            }
            compose.onNode(isToggleable() and hasText("Home")).assertIsOff()
        }
        // Sets of id strings: "1" for Calendar Sync's Work and "2" for Status glance's Home.
        assertEquals(setOf("1"), settings.prefs.getStringSet(MainViewModel.KEY_CALENDAR_SYNC_SELECTED, null))
        assertEquals(setOf("2"), settings.prefs.getStringSet(MainViewModel.KEY_STATUS_GLANCE_SELECTED_CALENDARS, null))
    }
}
