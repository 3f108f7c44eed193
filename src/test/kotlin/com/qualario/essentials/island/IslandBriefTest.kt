/*
 * The brief's job, through the real coordinator, BriefPlugin and IslandRoot: with the brief on,
 * its item opens into the overview (the calendar's coming event from the device's calendar
 * provider, this phone's and a paired headset's batteries), a tap on the card's header turns to
 * the event's page, and a rightward swipe goes back to the overview. Screenshots go to
 * target/screenshots.
 */
package com.qualario.essentials.island

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.graphics.Bitmap
import android.os.BatteryManager
import android.os.Looper
import android.provider.CalendarContract.Instances
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ApplicationProvider
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.devicefeatures.CalendarProviderStandIn
import com.qualario.essentials.island.model.IslandStage
import com.qualario.essentials.island.plugins.brief.BriefPlugin
import com.qualario.essentials.island.service.IslandCoordinator
import com.qualario.essentials.island.ui.IslandLayoutSpec
import com.qualario.essentials.island.ui.IslandRoot
import com.qualario.essentials.ui.theme.EssentialsTheme
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice

/**
 * Runs on Robolectric with a fixed 411×891 dp xxhdpi screen, so the card's layout and the saved
 * screenshots have the same size on every run; native graphics mode is what lets captureToImage
 * render real pixels.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IslandBriefTest {
    @get:Rule
    val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private var coordinator: IslandCoordinator? = null

    @After
    fun stop() {
        coordinator?.stop()
        CalendarProviderStandIn.instances.clear()
    }

    /**
     * Advances the main looper's fake clock by ms, running every task posted for that window, and
     * then lets Compose recompose and lay out; idle(500), for example, lets half a second of
     * delayed work run before the next assertion.
     */
    private fun idle(ms: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        compose.waitForIdle()
    }

    /**
     * Polls for up to five seconds for any node whose text contains text; it is used where the
     * text may not be drawn yet when the card opens.
     */
    private fun waitForText(text: String) = compose.waitUntil(5_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Captures the root as a bitmap and writes it as a PNG under target/screenshots, relative to
     * the working directory; mkdirs creates the folder on the first call, and PNG is lossless, so
     * quality 100 changes nothing.
     */
    private fun screenshot(name: String) {
        val bitmap = compose.onRoot().captureToImage().asAndroidBitmap()
        val out = File("target/screenshots", "$name.png")
        out.parentFile!!.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun briefOpensIntoItsPagesAHeaderTapTurnsAndASwipeGoesBack() {
        // Turns the brief on before the coordinator exists, so it is already enabled when the
        // coordinator starts.
        SettingsRepository(app).putBoolean("island_brief_enabled", true)
        // Reading calendar instances needs READ_CALENDAR, and reading a bonded device's name and
        // battery needs BLUETOOTH_CONNECT on recent Android versions.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.BLUETOOTH_CONNECT)
        // A sticky broadcast stays retrievable after it is sent, so the phone's battery reads as
        // level 57 of scale 100, the 57% checked in the overview.
        app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100)
        )
        // A paired headset that reports its battery.
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        Shadow.extract<ShadowBluetoothDevice>(headset).apply { setName("Headphones"); setBatteryLevel(73) }
        // The headset is bonded with battery 73, the 73% waited for in the overview.
        shadowOf(adapter).setBondedDevices(setOf(headset))
        // The calendar holds one event in an hour.
        Robolectric.setupContentProvider(CalendarProviderStandIn::class.java, "com.android.calendar")
        // The event starts 3,600,000 ms (one hour) from now and ends 1,800,000 ms (thirty minutes)
        // later, so it is still ahead of the current time.
        val start = System.currentTimeMillis() + 3_600_000L
        CalendarProviderStandIn.instances += mapOf(
            Instances.EVENT_ID to 7L, Instances.TITLE to "Team sync", Instances.BEGIN to start,
            Instances.END to start + 1_800_000L, Instances.ALL_DAY to 0, Instances.SELF_ATTENDEE_STATUS to 1,
            Instances.CALENDAR_ID to 1L, Instances.EVENT_LOCATION to "Room 4", Instances.DISPLAY_COLOR to 0xFF3366CC.toInt()
        )

        val c = IslandCoordinator(app, listOf(BriefPlugin()))
        coordinator = c
        compose.setContent {
            EssentialsTheme {
                val state by c.state.collectAsState()
                IslandRoot(state, IslandLayoutSpec(), c)
            }
        }
        // Started only after the content is set, so the first state the coordinator emits is
        // already collected by IslandRoot.
        compose.runOnIdle { c.start() }
        idle()
        // With only BriefPlugin registered, the brief must be the one visible item.
        assertEquals(setOf("brief"), c.state.value.arrangement.visibleItems)

        // A tap opens the overview: the event, the phone's and the headset's batteries.
        compose.runOnIdle { c.onTap("brief") }
        // Half a second on the fake clock lets the expansion settle before its stage and text are
        // checked.
        idle(500)
        assertEquals(IslandStage.Expanded, c.state.value.stage)
        waitForText("Team sync")
        waitForText("73%")
        compose.onNodeWithText("57%").assertExists()
        // 1/2 marks the overview as the first of the card's two pages; the same node is the header
        // tapped next.
        compose.onNodeWithText("1/2").assertExists()
        screenshot("IslandBriefOverview")

        // A tap on the header turns to the event's own page.
        compose.onNodeWithText("1/2").performClick()
        idle(500)
        compose.onNodeWithText("2/2").assertExists()
        compose.onNodeWithText("Room 4").assertExists()
        screenshot("IslandBriefEvent")

        // A rightward swipe goes back to the overview, with the card still open.
        compose.onNodeWithText("Room 4").performTouchInput { swipeRight(startX = left, endX = left + 600f) }
        idle(500)
        compose.onNodeWithText("1/2").assertExists()
        // Going back changes the page only: the card stays Expanded rather than collapsing.
        assertEquals(IslandStage.Expanded, c.state.value.stage)
    }
}
