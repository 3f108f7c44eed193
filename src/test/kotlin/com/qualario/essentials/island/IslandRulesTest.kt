/*
 * The rules the island's jobs rest on: which compact items get a place and on which side of the
 * camera, the navigation trigger's distance thresholds and cooldown, the clock's format, and the
 * battery bands that peek the battery item (read from the coordinator the battery plugin feeds).
 */
package com.qualario.essentials.island

import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.island.model.IslandStage
import com.qualario.essentials.island.plugins.navigation.NavigationTrigger
import com.qualario.essentials.island.plugins.navigation.NavigationTrigger.Action
import com.qualario.essentials.island.plugins.timebattery.TimeBatteryPlugin
import com.qualario.essentials.island.service.IslandCoordinator
import com.qualario.essentials.island.state.CameraAnchor
import com.qualario.essentials.island.state.CompactEntry
import com.qualario.essentials.island.state.CompactLayoutEngine
import java.util.Calendar
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IslandRulesTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val settings = SettingsRepository(app)

    private fun entry(key: String, cells: Int, priority: Int, pinned: Boolean = false) =
        CompactEntry(key, List(cells) { "$key$it" }, priority = priority, pinned = pinned)

    @Test
    fun compactLayoutKeepsTheBestRankedItemsThatFitAndSplitsThemAroundTheCamera() {
        val time = entry("time", 1, 0, pinned = true)
        val battery = entry("battery", 1, 1, pinned = true)
        val nav = entry("nav", 2, 22)
        val hotspot = entry("hotspot", 1, 61)
        val brief = entry("brief", 1, 100)

        // Four cells: the three best ranked fit, the last one is left out.
        val centre = CompactLayoutEngine.arrange(listOf(brief, hotspot, nav, battery, time))
        assertEquals(setOf("time", "battery", "nav"), centre.visibleItems)
        // The wide item takes the right side (far cell first); pinned items go left in order.
        assertEquals(listOf("time0", "battery0"), centre.before)
        assertEquals(listOf("nav1", "nav0"), centre.after)

        // Two pinned one-cell items sit on either side of the camera.
        val pair = CompactLayoutEngine.arrange(listOf(battery, time))
        assertEquals(listOf("time0"), pair.before)
        assertEquals(listOf("battery0"), pair.after)

        // A third pinned one-cell item joins the shorter side.
        val three = CompactLayoutEngine.arrange(listOf(time, battery, entry("remote", 1, 50, pinned = true)))
        assertEquals(listOf("time0"), three.before)
        assertEquals(listOf("battery0", "remote0"), three.after)

        // A camera at the side puts every cell after it, pinned first.
        val side = CompactLayoutEngine.arrange(listOf(hotspot, time), CameraAnchor.Start)
        assertEquals(emptyList<String>(), side.before)
        assertEquals(listOf("time0", "hotspot0"), side.after)

        // A lone wide item keeps one cell on each side.
        val lone = CompactLayoutEngine.arrange(listOf(nav))
        assertEquals(listOf("nav0"), lone.before)
        assertEquals(listOf("nav1"), lone.after)
    }

    @Test
    fun navigationTriggerExpandsOnceNearTheTurnAndPeeksNewTurnsAfterTheCooldown() {
        val t = NavigationTrigger()
        // A new turn far away peeks; the same turn again does not.
        assertEquals(Action.Peek, t.decide("Left", true, 1_000.0, 200, "peek", true, true, 100_000L))
        assertEquals(Action.None, t.decide("Left", false, 800.0, 200, "peek", true, true, 101_000L))
        // Within the threshold it expands, once.
        assertEquals(Action.Expand, t.decide("Left", false, 150.0, 200, "peek", true, true, 102_000L))
        assertEquals(Action.None, t.decide("Left", false, 100.0, 200, "peek", true, true, 103_000L))
        // A new turn inside 1.5 times the threshold is not announced.
        assertEquals(Action.None, t.decide("Right", true, 250.0, 200, "peek", true, true, 140_000L))
        // Beyond it, but within the cooldown of the last alert, nothing either.
        val u = NavigationTrigger()
        assertEquals(Action.Expand, u.decide("A", true, 1_000.0, 200, "expand", true, true, 100_000L))
        assertEquals(Action.None, u.decide("B", true, 1_000.0, 200, "expand", true, true, 110_000L))
        assertEquals(Action.Expand, u.decide("B", true, 1_000.0, 200, "expand", true, true, 131_000L))
        // Moving back past 1.5 times the threshold re-arms the approach.
        assertEquals(Action.Expand, u.decide("B", false, 150.0, 200, "expand", true, true, 132_000L))
        assertEquals(Action.None, u.decide("B", false, 350.0, 200, "expand", true, true, 133_000L))
        assertEquals(Action.Expand, u.decide("B", false, 150.0, 200, "expand", true, true, 134_000L))
        // With the focus elsewhere, the approach can't expand.
        assertEquals(Action.None, NavigationTrigger().decide("C", false, 100.0, 200, "peek", true, false, 0L))
    }

    @Test
    fun clockFollowsTheFormatZeroAndPeriodSettings() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        val at = Calendar.getInstance().apply { clear(); set(2026, 0, 2, 21, 5, 7) }.timeInMillis
        val morning = at - 12 * 3_600_000L
        settings.putString("island_time_format", "24h")
        assertEquals("21:05", IslandTimeFormat.format(app, settings, at))
        assertEquals("09:05", IslandTimeFormat.format(app, settings, morning))
        assertEquals("21:05:07", IslandTimeFormat.format(app, settings, at, seconds = true))
        settings.putBoolean("island_time_leading_zero", false)
        assertEquals("9:05", IslandTimeFormat.format(app, settings, morning))
        settings.putString("island_time_format", "12h")
        assertEquals("9:05", IslandTimeFormat.format(app, settings, at))
        settings.putString("island_time_period", "am_pm")
        assertEquals("9:05 PM", IslandTimeFormat.format(app, settings, at).uppercase())
    }

    private fun battery(level: Int, status: Int = BatteryManager.BATTERY_STATUS_DISCHARGING) =
        Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, level)
            .putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_STATUS, status)

    @Test
    fun batteryPeeksOnlyOnFallingIntoALowerBand() {
        app.sendStickyBroadcast(battery(25))
        val c = IslandCoordinator(app, listOf(TimeBatteryPlugin()))
        c.start()
        fun send(level: Int): IslandStage {
            app.sendBroadcast(battery(level))
            shadowOf(Looper.getMainLooper()).idle()
            val stage = c.state.value.stage
            c.onCollapse()
            return stage
        }
        assertEquals(IslandStage.Compact, send(21))
        assertEquals(IslandStage.Line, send(20)) // low band (20)
        assertEquals(IslandStage.Compact, send(15))
        assertEquals(IslandStage.Line, send(10)) // critical band (10)
        assertEquals(IslandStage.Compact, send(30)) // rising never peeks
        settings.putBoolean("island_battery_peek_alerts", false)
        assertEquals(IslandStage.Compact, send(9))
        c.stop()
    }
}
