/*
 * The debugging sheet as the debugging tile's long press opens it (DebuggingSettingsActivity): its
 * switches follow and change adb_enabled and adb_wifi_enabled, the tile's tap action is saved,
 * and the button opens the developer options.
 */
package com.qualario.essentials.sheets

import android.provider.Settings
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.qualario.essentials.R
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.ui.activities.DebuggingSettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs under Robolectric, whose Settings.Global table the sheet reads and writes, so the test can
 * set values and check them directly.
 */
@RunWith(RobolectricTestRunner::class)
class DebuggingSheetTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test
    fun switchesFollowAndWriteTheDebuggingSettings() {
        // USB debugging starts on (1) and wireless off (0), so each switch must show the stored
        // value before any click.
        Settings.Global.putInt(app.contentResolver, Settings.Global.ADB_ENABLED, 1)
        // adb_wifi_enabled is read and written by its raw key name.
        Settings.Global.putInt(app.contentResolver, "adb_wifi_enabled", 0)
        ActivityScenario.launch(DebuggingSettingsActivity::class.java).use {
            compose.waitForIdle()
            // The sheet's heading names the tile with the same words as the USB switch.
            val usb = compose.onNode(isToggleable() and hasText(app.getString(R.string.usb_debugging_title)))
            // The wireless title is found by its text alone.
            val wifi = compose.onNodeWithText(app.getString(R.string.wireless_debugging_title))
            usb.assertIsOn()
            wifi.assertIsOff()

            // Each click flips its setting: ADB_ENABLED goes from 1 to 0, and adb_wifi_enabled
            // from 0 to 1.
            usb.performClick()
            wifi.performClick()
            compose.waitForIdle()
            assertEquals(0, Settings.Global.getInt(app.contentResolver, Settings.Global.ADB_ENABLED))
            assertEquals(1, Settings.Global.getInt(app.contentResolver, "adb_wifi_enabled"))

            // A change made elsewhere reaches the open sheet through its observer.
            Settings.Global.putInt(app.contentResolver, Settings.Global.ADB_ENABLED, 1)
            // Idling the main looper delivers the content observer's change callback.
            shadowOf(android.os.Looper.getMainLooper()).idle()
            // runCatching turns a failed assertion into false, so waitUntil retries until the
            // switch shows on or its default timeout passes.
            compose.waitUntil { runCatching { usb.assertIsOn() }.isSuccess }
        }
    }

    @Test
    fun tapActionIsSavedAndTheButtonOpensDeveloperOptions() {
        ActivityScenario.launch(DebuggingSettingsActivity::class.java).use { scenario ->
            compose.waitForIdle()
            // Choosing the wireless option stores "wireless" under debugging_tile_tap_action,
            // which is read right away with no wait.
            compose.onNodeWithText(app.getString(R.string.debugging_tap_action_wireless)).performClick()
            assertEquals("wireless", SettingsRepository(app).getString("debugging_tile_tap_action"))

            // The button sits lower in the sheet, so it is scrolled into view before the click.
            compose.onNodeWithText(app.getString(R.string.adb_wireless_pairing_title)).performScrollTo().performClick()
            // The start is read from the application's shadow right after the click.
            val started = shadowOf(app).nextStartedActivity
            assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, started.action)
        }
    }
}
