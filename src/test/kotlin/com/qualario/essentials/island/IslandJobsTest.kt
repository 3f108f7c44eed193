/*
 * The island's jobs, driven through the real coordinator, its plugins and IslandRoot as the
 * island's window draws them: the switch starting the service, whose window over other apps
 * shows the time and battery cells; a battery peek on plugging in that collapses after its time;
 * a navigation item fed through the notification listener (peek, expand near the turn, Exit and
 * Open; tap, pull and swipe); the hotspot's clients; and the queue that a tap advances.
 * Screenshots of what the island shows go to target/screenshots.
 */
package com.qualario.essentials.island

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.BatteryManager
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import android.view.View
import android.view.WindowManager
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ApplicationProvider
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.domain.registry.FeatureRegistry
import com.qualario.essentials.island.model.IslandStage
import com.qualario.essentials.island.plugins.hotspot.HotspotPlugin
import com.qualario.essentials.island.plugins.navigation.NavigationPlugin
import com.qualario.essentials.island.plugins.timebattery.TimeBatteryPlugin
import com.qualario.essentials.island.service.IslandCoordinator
import com.qualario.essentials.island.service.IslandService
import com.qualario.essentials.island.ui.IslandLayoutSpec
import com.qualario.essentials.island.ui.IslandRoot
import com.qualario.essentials.services.NotificationListener
import com.qualario.essentials.ui.theme.EssentialsTheme
import com.qualario.essentials.viewmodels.MainViewModel
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import rikka.shizuku.Shizuku
import stubs.shizuku.ShizukuServerStandIn

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IslandJobsTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * The application context that every island, service and listener in these tests is built on;
     * each test method gets a fresh instance of these fields.
     */
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * The tests read the peek duration from this repository to know how long to wait, and write
     * the time format through it.
     */
    private val settings = SettingsRepository(app)
    /**
     * This stays null unless island() ran, so stop() touches only a coordinator that a test built
     * itself; the service test's coordinator belongs to the service.
     */
    private var coordinator: IslandCoordinator? = null

    @After
    fun stop() {
        // The call is null-safe because serviceShowsTimeAndBatteryCellsOverOtherApps never calls
        // island().
        coordinator?.stop()
        // The listener's latest navigation is process-wide: end the route for the next test.
        Robolectric.buildService(NotificationListener::class.java).create().get()
            .onNotificationRemoved(navigation("", "", null, null))
    }

    /**
     * This advances the main looper's clock by ms and runs every message due within that window,
     * then waits for Compose to settle. Looper work such as broadcasts and timers comes first so
     * that the state changes it posts are recomposed before the test asserts. The default of 0
     * runs only what is already due.
     */
    private fun idle(ms: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        compose.waitForIdle()
    }

    /**
     * With a scale of 100 the level reads as a percent, so battery(58, CHARGING) is what the line
     * later shows as "58%".
     */
    private fun battery(level: Int, status: Int) = Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, level)
        .putExtra(BatteryManager.EXTRA_SCALE, 100)
        .putExtra(BatteryManager.EXTRA_STATUS, status)

    /** Runs the coordinator with [plugins] and draws IslandRoot from its state. */
    private fun island(vararg plugins: com.qualario.essentials.island.model.IslandPlugin): IslandCoordinator {
        // The plugins are handed over as a list; keeping the coordinator in the field lets @After
        // stop it.
        val c = IslandCoordinator(app, plugins.toList())
        coordinator = c
        // The content collects the coordinator's state before start() runs, so every state it
        // emits from then on is drawn.
        compose.setContent {
            EssentialsTheme {
                val state by c.state.collectAsState()
                IslandRoot(state, IslandLayoutSpec(), c)
            }
        }
        // start() runs on the main thread only after the first composition is idle.
        compose.runOnIdle { c.start() }
        idle()
        return c
    }

    private fun screenshot(name: String) {
        val bitmap = compose.onRoot().captureToImage().asAndroidBitmap()
        val out = File("target/screenshots", "$name.png")
        out.parentFile!!.mkdirs()
        // The picture is written relative to the working directory; PNG is lossless, so the
        // quality argument has no effect.
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun serviceShowsTimeAndBatteryCellsOverOtherApps() {
        // The broadcast is sticky, so a receiver registered later still receives level 57,
        // discharging, when it registers.
        app.sendStickyBroadcast(battery(57, BatteryManager.BATTERY_STATUS_DISCHARGING))
        settings.putString("island_time_format", "24h")
        // The island's switch starts the service.
        FeatureRegistry.find("Island")!!.onToggle(MainViewModel(app), app, true)
        // The test takes the intent the toggle started and builds the service from it, so the
        // service sees exactly what the switch sent.
        val started = shadowOf(app).nextStartedService
        assertEquals(IslandService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(IslandService::class.java, started).create().get()
        // This runs one second of main-looper time in ten 100 ms steps, letting work that the
        // service posts while starting run before the state is read.
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

        // This is the service's own coordinator, which the test ends through onDestroy below
        // rather than through @After.
        val state = service.coordinator.state.value
        assertEquals(IslandStage.Compact, state.stage)
        assertEquals(setOf("time", "battery"), state.arrangement.visibleItems)
        // The two pinned items sit on either side of the camera, time first.
        assertEquals(listOf("time"), state.arrangement.before)
        assertEquals(listOf("battery"), state.arrangement.after)

        val wm = service.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Only views whose layout params have the overlay window type count here; views of any
        // other type are ignored.
        fun overlays() = Shadow.extract<ShadowWindowManagerImpl>(wm).views.filter {
            (it.layoutParams as? WindowManager.LayoutParams)?.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        }
        // single() fails if the service added no overlay window or more than one.
        val window = overlays().single()
        // A positive size shows the overlay view has been measured and laid out, not merely added.
        assertTrue(window.width > 0 && window.height > 0)

        service.onDestroy()
        // After onDestroy no overlay is left in the window manager, so tearing the service down
        // removes its window.
        assertTrue(overlays().isEmpty())
    }

    @Test
    fun pluggingInPeeksTheBatteryLineUntilItsTimeIsUp() {
        app.sendStickyBroadcast(battery(57, BatteryManager.BATTERY_STATUS_DISCHARGING))
        // The BatteryManager shadow reports charging while the sticky broadcast still says
        // discharging at 57; both are set before the island starts.
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIsCharging(true)
        val c = island(TimeBatteryPlugin())
        assertEquals(IslandStage.Compact, c.state.value.stage)
        idle(1_000)
        screenshot("IslandCompact")

        // The change from discharging at 57 to charging at 58 is what should peek: stage Line with
        // the battery item focused.
        app.sendBroadcast(battery(58, BatteryManager.BATTERY_STATUS_CHARGING))
        idle()
        assertEquals(IslandStage.Line, c.state.value.stage)
        assertEquals("battery", c.state.value.focusedKey)
        compose.onNodeWithText(app.getString(com.qualario.essentials.R.string.island_battery_charging)).assertExists()
        // The percent is matched as a substring because it shares a text node with other text.
        compose.onNodeWithText("58%", substring = true).assertExists()
        screenshot("IslandBatteryPeek")

        // Waiting the peek duration plus 100 ms lets the collapse timer fire, after which nothing
        // is focused and the stage is back to Compact.
        idle(settings.islandPeekDurationMs + 100)
        assertEquals(IslandStage.Compact, c.state.value.stage)
        assertNull(c.state.value.focusedKey)
    }

    /**
     * The distance goes in the title and the instruction in the text. An Exit action is added only
     * when exit is non-null. Every notification built here has the same package, tag and id, so an
     * empty one passed to onNotificationRemoved ends the route that was posted.
     */
    private fun navigation(instruction: String, distance: String, exit: PendingIntent?, content: PendingIntent?): StatusBarNotification {
        val builder = Notification.Builder(app, "nav")
            .setSmallIcon(android.R.drawable.ic_dialog_map)
            .setCategory(Notification.CATEGORY_NAVIGATION)
            .setContentTitle(distance)
            .setContentText(instruction)
            .setContentIntent(content)
        if (exit != null) builder.addAction(Notification.Action.Builder(null, "Exit navigation", exit).build())
        return StatusBarNotification(
            "com.example.maps", "com.example.maps", 1, "nav", Process.myUid(), 0, 0,
            builder.build(), Process.myUserHandle(), System.currentTimeMillis()
        )
    }

    /**
     * Both test.EXIT and test.OPEN use request code 0, but because their actions differ the two
     * PendingIntents do not replace each other; the package restriction keeps the broadcast inside
     * the app.
     */
    private fun pending(action: String) =
        PendingIntent.getBroadcast(app, 0, Intent(action).setPackage(app.packageName), PendingIntent.FLAG_IMMUTABLE)

    @Test
    fun navigationPeeksOnANewTurnExpandsNearItAndItsCardExitsAndOpens() {
        // The listener is created through Robolectric and called directly, with no binding to the
        // system.
        val listener = Robolectric.buildService(NotificationListener::class.java).create().get()
        val c = island(NavigationPlugin())
        // With no navigation notification posted, the plugin shows nothing.
        assertEquals(IslandStage.Hidden, c.state.value.stage)

        // A new instruction far from the turn peeks as the line.
        listener.onNotificationPosted(navigation("Turn left onto Main St", "1 km", pending("test.EXIT"), pending("test.OPEN")))
        idle()
        assertEquals(IslandStage.Line, c.state.value.stage)
        compose.onNodeWithText("Turn left onto Main St", substring = true).assertExists()
        idle(settings.islandPeekDurationMs + 100)
        // Once the peek ends, a route that is still active drops to Compact, not Hidden.
        assertEquals(IslandStage.Compact, c.state.value.stage)

        // Within the expand distance the card opens.
        listener.onNotificationPosted(navigation("Turn left onto Main St", "150 m", pending("test.EXIT"), pending("test.OPEN")))
        idle()
        assertEquals(IslandStage.Expanded, c.state.value.stage)
        // The card is matched exactly here, unlike the line, because the instruction and the
        // distance are separate text nodes in it.
        compose.onNodeWithText("Turn left onto Main St").assertExists()
        compose.onNodeWithText("150 m").assertExists()
        screenshot("IslandNavigationCard")

        // The exit button fires the notification's Exit action, so the last broadcast recorded is
        // test.EXIT, and the card closes to Compact while the route stays.
        compose.onNodeWithContentDescription(app.getString(com.qualario.essentials.R.string.home_settings_essentials_navigation_exit_title)).performClick()
        idle()
        assertEquals("test.EXIT", shadowOf(app).broadcastIntents.last().action)
        assertEquals(IslandStage.Compact, c.state.value.stage)

        // A long press on the item reopens the card.
        compose.runOnIdle { c.onLongPress("navigation") }
        idle()
        assertEquals(IslandStage.Expanded, c.state.value.stage)
        // The Open button sends the notification's content intent.
        compose.onNodeWithContentDescription(app.getString(com.qualario.essentials.R.string.notif_open)).performClick()
        idle()
        assertEquals("test.OPEN", shadowOf(app).broadcastIntents.last().action)

        // Removing the notification ends the route, and the island hides entirely.
        listener.onNotificationRemoved(navigation("", "", null, null))
        idle()
        assertEquals(IslandStage.Hidden, c.state.value.stage)
    }

    @Test
    fun tapExpandsSwipeDismissesAndPullCollapses() {
        val listener = Robolectric.buildService(NotificationListener::class.java).create().get()
        val c = island(NavigationPlugin())
        // Posting at 2 km with no actions, then waiting out the peek, leaves the island at
        // Compact.
        listener.onNotificationPosted(navigation("Keep right", "2 km", null, null))
        idle(settings.islandPeekDurationMs + 100)
        assertEquals(IslandStage.Compact, c.state.value.stage)

        // Tap on a compact cell (the distance's "k") expands its item.
        compose.onNodeWithText("k").performClick()
        idle(500)
        assertEquals(IslandStage.Expanded, c.state.value.stage)
        compose.onNodeWithText("Keep right").assertExists()

        // Pull up collapses.
        compose.onRoot().performTouchInput { swipeUp(startY = bottom - 1f, endY = top) }
        idle(1_000)
        assertEquals(IslandStage.Compact, c.state.value.stage)

        // Swipe sideways on the card dismisses the item.
        compose.runOnIdle { c.onTap("navigation") }
        idle(500)
        // A sideways swipe removes the item altogether, leaving no items and a Hidden island,
        // whereas the pull only collapsed the card.
        compose.onRoot().performTouchInput { swipeLeft() }
        idle(1_000)
        assertEquals(IslandStage.Hidden, c.state.value.stage)
        assertTrue(c.state.value.items.isEmpty())
    }

    @Test
    fun hotspotShowsItsClientsWhileOnAndGoesWhenOff() {
        val shizuku = ShizukuServerStandIn(app, true).apply { tetheredClients = listOf("a2:11:03", "b4:22:05") }
        Shizuku.onBinderReceived(shizuku, app.packageName)
        try {
            val c = island(HotspotPlugin())
            assertEquals(IslandStage.Hidden, c.state.value.stage)

            // After this broadcast the plugin is expected to query "dumpsys tethering" through
            // Shizuku.
            app.sendBroadcast(Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 13))
            idle()
            // This polls for up to 5 s because the Shizuku query and the state it produces are not
            // finished by idle() alone.
            compose.waitUntil(5_000) { "dumpsys tethering" in shizuku.commands.joinToString() }
            compose.waitUntil(5_000) { c.state.value.stage == IslandStage.Compact }
            // The line names the hotspot and its clients.
            compose.runOnIdle { c.onTap("hotspot") }
            idle()
            assertEquals(IslandStage.Line, c.state.value.stage)
            compose.waitUntil(5_000) {
                compose.onAllNodesWithText("2 clients", substring = true).fetchSemanticsNodes().isNotEmpty()
            }
            screenshot("IslandHotspot")

            app.sendBroadcast(Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 11))
            idle()
            // After the second broadcast the hotspot item goes and the island hides.
            assertEquals(IslandStage.Hidden, c.state.value.stage)
        } finally {
            Shizuku.onBinderReceived(null, app.packageName)
        }
    }

    @Test
    fun itemsThatAskWhileAnotherShowsQueueAndATapAdvances() {
        val listener = Robolectric.buildService(NotificationListener::class.java).create().get()
        // The battery reads discharging at 57 while the BatteryManager shadow reports charging,
        // the same setup as the battery peek test.
        app.sendStickyBroadcast(battery(57, BatteryManager.BATTERY_STATUS_DISCHARGING))
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIsCharging(true)
        val c = island(TimeBatteryPlugin(), NavigationPlugin())
        // At 150 m navigation opens the card directly, with no line shown first.
        listener.onNotificationPosted(navigation("Keep right", "150 m", null, null))
        idle()
        assertEquals(IslandStage.Expanded, c.state.value.stage)

        // Plugging in peeks the battery while navigation is open: it waits in the side bubble.
        app.sendBroadcast(battery(58, BatteryManager.BATTERY_STATUS_CHARGING))
        idle()
        assertEquals("navigation", c.state.value.focusedKey)
        val bubble = c.state.value.sideBubble!!
        assertEquals(listOf("battery"), bubble.icons.map { it.key })
        screenshot("IslandQueue")

        // A tap on the bubble advances to the waiting item.
        compose.runOnIdle { bubble.onOpen() }
        idle()
        // Advancing gives battery the focus as a Line, and since nothing else is waiting the
        // bubble is cleared.
        assertEquals(IslandStage.Line, c.state.value.stage)
        assertEquals("battery", c.state.value.focusedKey)
        assertNull(c.state.value.sideBubble)
    }
}
