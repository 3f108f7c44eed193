/*
 * The battery details screen as the widget's tap opens it: the readings come from the battery
 * broadcast and BatteryManager that the test sets on the Robolectric device, and the reset and
 * grant buttons go through the app's Shizuku path to the stand-in of Shizuku's server. In
 * translation mode, holding a charging tile option still opens its translation menu.
 */
package com.qualario.essentials.batteries

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.BatteryManager
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.qualario.essentials.R
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.translation.TranslationManager
import com.qualario.essentials.ui.activities.BatteryDetailsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rikka.shizuku.Shizuku
import stubs.shizuku.ShizukuServerStandIn

/**
 * Runs on Robolectric; each test puts the battery broadcast and any Shizuku binder in place before
 * open(), so they already exist when the activity starts.
 */
@RunWith(RobolectricTestRunner::class)
class BatteryDetailsJobsTest {
    /**
     * The empty rule launches nothing itself; open() starts the activity through ActivityScenario,
     * and the rule then finds its composed content.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Runs both before and after every test, so a binder that one test handed to Shizuku is
     * replaced with null before the next test sets its own.
     */
    @Before
    @After
    fun disconnectShizuku() = Shizuku.onBinderReceived(null, app.packageName)

    /** The sticky battery broadcast the system keeps: good health, 31.5 °C, on an AC charger. */
    private fun batteryBroadcast(cycles: Int?) = app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).apply {
        putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
        // The temperature is in tenths of a degree, so 315 becomes the "31.5 °C" that the first
        // test looks for.
        putExtra(BatteryManager.EXTRA_TEMPERATURE, 315)
        putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
        // The first test checks this on screen as "4321 mV".
        putExtra(BatteryManager.EXTRA_VOLTAGE, 4321)
        putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion")
        // With null the extra is left out, as in the grant and translation tests, which look for
        // no cycle count.
        cycles?.let { putExtra(BatteryManager.EXTRA_CYCLE_COUNT, it) }
    })

    private fun open() {
        ActivityScenario.launch<BatteryDetailsActivity>(Intent(app, BatteryDetailsActivity::class.java))
        // Moves the Compose test clock one second on, so time-driven work from the screen's first
        // second has run before any lookup.
        compose.mainClock.advanceTimeBy(1_000)
    }

    /**
     * Matches by substring and fails after 5,000 ms if no node ever holds the text.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun detailsShowHealthTemperatureCyclesChargingAndResetStatsThroughTheShell() {
        batteryBroadcast(cycles = 123)
        val bm = shadowOf(app.getSystemService(BatteryManager::class.java))
        bm.setIntProperty(10, 92) // state of health
        // The wait for "Limited to 80%" below depends on this charging policy being reported.
        bm.setIntProperty(9, BatteryManager.CHARGING_POLICY_ADAPTIVE_LONGLIFE)
        // The reference is kept so that the shell commands it records can be checked after the
        // Reset click.
        val shell = ShizukuServerStandIn(app, true).also { Shizuku.onBinderReceived(it, app.packageName) }
        open()

        waitForText("Limited to 80%")
        // performScrollTo fails when no node, or more than one node, matches the exact text, so
        // scrolling to each reading serves as its assertion.
        for (text in listOf("92%", "Good", "31.5 °C", "123", "AC charger", "4321 mV", "Li-ion")) {
            compose.onNodeWithText(text).performScrollTo()
        }
        compose.onNodeWithText("Charging tile options").performScrollTo().performClick()
        compose.onNodeWithText("Reset").performScrollTo().performClick()
        // On failure the message lists every recorded command.
        assertTrue(shell.commands.toString(), shell.commands.any { "dumpsys batterystats --reset" in it })
    }

    @Test
    fun withoutStatsPermissionTheGrantCardGrantsBatteryStatsThroughShizuku() {
        batteryBroadcast(cycles = null)
        // No BATTERY_STATS grant is made beforehand, so the card offering the grant is on screen.
        Shizuku.onBinderReceived(ShizukuServerStandIn(app, true), app.packageName)
        open()

        compose.onNodeWithText("Grant with Shizuku").performScrollTo().performClick()
        // Checked through the app's own context, so the grant made on the Shizuku path must be
        // visible to checkSelfPermission.
        assertEquals(PackageManager.PERMISSION_GRANTED, app.checkSelfPermission(Manifest.permission.BATTERY_STATS))
    }

    @Test
    fun inTranslationModeAStillHoldOnAChargingOptionOpensItsMenuAndLeavesItOn() {
        batteryBroadcast(cycles = null)
        TranslationManager.setTranslationModeEnabled(app, true)
        open()

        compose.onNodeWithText("Charging tile options").performScrollTo().performClick()
        val adaptive = compose.onNodeWithText(app.getString(R.string.adaptive_charging)).performScrollTo()
        // Only the press goes down here; the release comes once the hold has lasted 500 ms on both
        // clocks.
        adaptive.performTouchInput { down(center) }
        Thread.sleep(500) // the picker times the hold by the wall clock
        // Advances the Compose clock by the same 500 ms, so the hold lasts that long by the
        // Compose clock as well.
        compose.mainClock.advanceTimeBy(500)
        adaptive.performTouchInput { up() }
        // The menu's title is formatted with the resource key "adaptive_charging".
        compose.onNodeWithText(app.getString(R.string.translation_menu_translate_title, "adaptive_charging")).assertExists()
        // With the default true, the check passes if the key stays unset or true, and fails only
        // if the hold turned the option off.
        assertTrue(SettingsRepository(app).getBoolean("charge_opt_toggle_adaptive", true))
    }
}
