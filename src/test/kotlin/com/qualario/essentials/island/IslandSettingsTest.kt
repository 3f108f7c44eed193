/*
 * The island's settings screen, opened as the app opens it (FeatureSettingsActivity with the
 * Island feature), with the island's coordinator running beside it: switching the brief on puts
 * its item on the island; the battery sheet's only-when-low switch takes the battery (at 57%) off
 * it; the caffeinate, timer and notification hub sheets save their options; hiding the status
 * bar's icons runs through the privileged shell. A screenshot of the screen goes to
 * target/screenshots.
 */
package com.qualario.essentials.island

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.os.BatteryManager
import android.os.Looper
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.qualario.essentials.FeatureSettingsActivity
import com.qualario.essentials.R
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.island.plugins.brief.BriefPlugin
import com.qualario.essentials.island.plugins.timebattery.TimeBatteryPlugin
import com.qualario.essentials.island.service.IslandCoordinator
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import rikka.shizuku.Shizuku
import stubs.shizuku.ShizukuServerStandIn

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IslandSettingsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val settings = SettingsRepository(app)
    private var coordinator: IslandCoordinator? = null

    /** The view models of this test's activities get this test's Application, not the run's first. */
    @Before
    fun forgetTheFirstApplication() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    @After
    fun stop() {
        coordinator?.stop()
    }

    private fun open(block: () -> Unit) =
        ActivityScenario.launch<FeatureSettingsActivity>(
            Intent(app, FeatureSettingsActivity::class.java).putExtra("feature", "Island")
        ).use { block() }

    private fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        compose.waitForIdle()
    }

    /** Flips the switch titled [title]. */
    private fun flip(title: String) {
        compose.onNode(isToggleable() and hasText(title)).performClick()
        idle()
    }

    private fun openRow(titleRes: Int) {
        compose.onNodeWithText(app.getString(titleRes)).performScrollTo().performClick()
        idle()
    }

    /** The battery at 57%, discharging: the island shows it unless only a low battery may show. */
    private fun dischargingAt57() = app.sendStickyBroadcast(
        Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 57)
            .putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
    )

    @Test
    fun eachOptionIsSavedAndTheIslandFollowsIt() {
        dischargingAt57()
        val c = IslandCoordinator(app, listOf(TimeBatteryPlugin(), BriefPlugin())).also { coordinator = it }
        c.start()
        idle()
        assertEquals(setOf("time", "battery"), c.state.value.arrangement.visibleItems)

        open {
            compose.waitUntil(5_000) { compose.onAllNodes(hasText("Island brief")).fetchSemanticsNodes().isNotEmpty() }
            val out = File("target/screenshots", "IslandSettings.png").apply { parentFile!!.mkdirs() }
            out.outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }

            // The brief's switch puts its item on the island.
            flip("Island brief")
            assertTrue(settings.isIslandBriefEnabled)
            assertTrue("brief" in c.state.value.items)

            // The battery's options: only when low takes the battery at 57% off the island.
            compose.onAllNodesWithContentDescription(app.getString(R.string.content_desc_settings))[0].performScrollTo().performClick()
            idle()
            flip(app.getString(R.string.island_battery_only_low_title))
            assertTrue(settings.isIslandBatteryOnlyLowEnabled)
            assertFalse("battery" in c.state.value.arrangement.visibleItems)
        }
        open {
            openRow(R.string.island_caffeinate_options_title)
            flip(app.getString(R.string.island_caffeinate_show_time_title))
            assertFalse(settings.isIslandCaffeinateShowTimeEnabled())
        }
        open {
            openRow(R.string.island_timer_options_title)
            flip(app.getString(R.string.island_timers_filter_apps_title))
            assertTrue(settings.getBoolean(SettingsRepository.KEY_ISLAND_TIMERS_FILTER_APPS))
        }
        open {
            openRow(R.string.island_notif_hub_title)
            compose.onNodeWithText(app.getString(R.string.island_notif_hub_order_recent)).performClick()
            idle()
            assertEquals("recent", settings.getString(SettingsRepository.KEY_ISLAND_NOTIF_HUB_ORDER))
        }
        // Hiding the status bar's icons runs through the privileged shell while the island shows.
        val shizuku = ShizukuServerStandIn(app, true)
        Shizuku.onBinderReceived(shizuku, app.packageName)
        try {
            open {
                flip(app.getString(R.string.island_hide_icons_title))
                assertTrue(settings.getBoolean("island_hide_icons_enabled"))
                compose.waitUntil(5_000) { shizuku.commands.any { "settings put secure icon_blacklist clock" in it } }
            }
        } finally {
            Shizuku.onBinderReceived(null, app.packageName)
        }
    }

    @Test
    fun iconsAreHiddenOnceTheShellIsGrantedAfterTheIslandStarted() {
        dischargingAt57()
        settings.putBoolean("island_hide_icons_enabled", true)
        val c = IslandCoordinator(app, listOf(TimeBatteryPlugin())).also { coordinator = it }
        c.start()
        idle()
        val shizuku = ShizukuServerStandIn(app, true)
        Shizuku.onBinderReceived(shizuku, app.packageName)
        try {
            // The battery leaves the island; the time still shows, so its icons are hidden now.
            settings.putBoolean("island_battery_only_low", true)
            idle()
            assertEquals(setOf("time"), c.state.value.arrangement.visibleItems)
            assertTrue(shizuku.commands.any { "settings put secure icon_blacklist" in it })
        } finally {
            Shizuku.onBinderReceived(null, app.packageName)
        }
    }
}
