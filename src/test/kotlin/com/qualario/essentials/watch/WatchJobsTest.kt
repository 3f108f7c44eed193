/*
 * The watch jobs through the pages the user reaches from the Watch section: the eSIM installer
 * hands a valid code to the companion app (whose activity the test installs), says why an invalid
 * one is refused and that the companion app is missing, and its scan button reaches Play services'
 * code scanner, which answers "unavailable" here; Watch controls saves a reordered list;
 * wireless debugging and the sync switches keep their state and start what they name (the
 * calendar's observer, the call state's receiver; the Wearable calls, which Robolectric can't
 * serve, are reached); the watch
 * face promo's button reaches its Wearable call. The paired watch and Play services are not here.
 */
package com.qualario.essentials.watch

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.provider.CalendarContract
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.qualario.essentials.FeatureSettingsActivity
import com.qualario.essentials.R
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.utils.WatchEsimHandoff
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import com.google.mlkit.common.internal.MlKitInitProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WatchJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Mode 0 is MODE_PRIVATE; the switch tests read their keys straight from this file to check
     * what the screens saved.
     */
    private val prefs = app.getSharedPreferences("essentials_prefs", 0)

    @Before
    fun freshViewModels() {
        // Resets the static AndroidViewModelFactory instance so that view models are built for
        // this test's application and not for one from an earlier test.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    /**
     * FeatureSettingsActivity chooses its page from the "feature" extra, which names the page as
     * the Watch section shows it.
     */
    private fun open(feature: String): ActivityScenario<FeatureSettingsActivity> =
        ActivityScenario.launch(Intent(app, FeatureSettingsActivity::class.java).putExtra("feature", feature))

    private fun text(res: Int) = app.getString(res)

    /** The phone as it is with the watch's companion app installed. */
    private fun installCompanion() {
        // Installs the companion package and an exported, enabled activity in it, so an intent
        // aimed at that package resolves and can be started.
        val appInfo = ApplicationInfo().apply { packageName = WatchEsimHandoff.COMPANION_PACKAGE; enabled = true }
        shadowOf(app.packageManager).installPackage(
            PackageInfo().apply { packageName = WatchEsimHandoff.COMPANION_PACKAGE; applicationInfo = appInfo }
        )
        shadowOf(app.packageManager).addOrUpdateActivity(ActivityInfo().apply {
            packageName = WatchEsimHandoff.COMPANION_PACKAGE
            name = "com.google.android.apps.wear.companion.core.application.RootActivity"
            applicationInfo = appInfo
            exported = true
            enabled = true
        })
    }

    private fun typeCodeAndContinue(code: String) {
        // Replacing rather than appending discards the previous attempt's code before each new one
        // is typed.
        compose.onNode(hasSetTextAction()).performTextReplacement(code)
        compose.onNodeWithText(text(R.string.watch_esim_continue)).performClick()
    }

    @Test
    fun esimCodeOpensTheCompanionAppAndABadOneSaysWhy() {
        installCompanion()
        open("Watch eSIM Installer").use { scenario ->
            compose.onNodeWithText(text(R.string.watch_esim_open_sheet)).performClick()
            // This code carries extra trailing fields, and the sheet asks for a confirmation code
            // instead of handing it off.
            typeCodeAndContinue("LPA:1\$smdp.example.com\$ABCD-1234\$\$1")
            compose.onNodeWithText(text(R.string.watch_esim_error_confirmation)).assertExists()
            typeCodeAndContinue("not a code")
            compose.onNodeWithText(text(R.string.watch_esim_error_invalid)).assertExists()
            // An accepted code is handed to the companion app.
            typeCodeAndContinue("LPA:1\$smdp.example.com\$ABCD-1234")
            scenario.onActivity {
                val started = shadowOf(it).nextStartedActivity
                assertEquals(WatchEsimHandoff.COMPANION_PACKAGE, started.component!!.packageName)
                // The hand-off carries the destination and the activation code as query parameters
                // of the intent's data URI.
                assertEquals("esim_download", started.data!!.getQueryParameter("dest"))
                assertEquals("LPA:1\$smdp.example.com\$ABCD-1234", started.data!!.getQueryParameter("activationCode"))
            }
            // the hand-off closed the sheet
            compose.onNodeWithText(text(R.string.watch_esim_sheet_title)).assertDoesNotExist()
        }
    }

    @Test
    fun esimScanWithoutTheScannerSaysSoAndKeepsTheText() {
        installCompanion()
        // the system starts ML Kit's init provider with the app, as the manifest declares it
        Robolectric.setupContentProvider(MlKitInitProvider::class.java, "${app.packageName}.mlkitinitprovider")
        open("Watch eSIM Installer").use {
            compose.onNodeWithText(text(R.string.watch_esim_open_sheet)).performClick()
            // Partial text is typed first so the test can check that a failed scan leaves it in
            // place.
            compose.onNode(hasSetTextAction()).performTextInput("1\$")
            compose.onNodeWithText(text(R.string.watch_esim_scan)).performClick()
            // without Play services the scanner's task fails; its listener runs on the main looper
            ShadowLooper.idleMainLooper()
            // The failure is reported in a toast, read after the main looper has run the listener.
            assertEquals(text(R.string.watch_esim_scan_unavailable), ShadowToast.getTextOfLatestToast())
            compose.onNodeWithText("1\$").assertExists()
        }
    }

    @Test
    @Config(shadows = [CodeScannerStandIn::class], instrumentedPackages = ["com.google.mlkit.vision.codescanner"])
    fun esimScannedCodeFillsTheFieldAndOpensTheCompanionApp() {
        installCompanion()
        // Set before the scan starts, because the client reads it when startScan is called.
        CodeScannerStandIn.scanned = "LPA:1\$smdp.example.com\$WXYZ-9876"
        open("Watch eSIM Installer").use { scenario ->
            compose.onNodeWithText(text(R.string.watch_esim_open_sheet)).performClick()
            compose.onNodeWithText(text(R.string.watch_esim_scan)).performClick()
            // Runs the completed scan task's success listener, which fills the field.
            ShadowLooper.idleMainLooper()
            // The field now shows exactly the scanned text, and Continue hands that same text to
            // the companion app.
            compose.onNodeWithText(CodeScannerStandIn.scanned).assertExists()
            compose.onNodeWithText(text(R.string.watch_esim_continue)).performClick()
            scenario.onActivity {
                val started = shadowOf(it).nextStartedActivity
                assertEquals(WatchEsimHandoff.COMPANION_PACKAGE, started.component!!.packageName)
                assertEquals(CodeScannerStandIn.scanned, started.data!!.getQueryParameter("activationCode"))
            }
        }
    }

    @Test
    fun esimSheetSaysTheCompanionAppIsMissing() {
        // The companion app is not installed in this test, so the sheet warns about it and keeps
        // Continue disabled even for a well-formed code.
        open("Watch eSIM Installer").use {
            compose.onNodeWithText(text(R.string.watch_esim_open_sheet)).performClick()
            compose.onNodeWithText(text(R.string.watch_esim_error_companion_missing)).assertExists()
            compose.onNode(hasSetTextAction()).performTextInput("LPA:1\$smdp.example.com\$ABCD-1234")
            compose.onNodeWithText(text(R.string.watch_esim_continue)).assertIsNotEnabled()
        }
    }

    @Test
    fun watchControlsReorderIsSaved() {
        open("Watch Controls").use {
            compose.onNodeWithText(text(R.string.watch_control_lock_phone)).performTouchInput {
                down(center)
                // Holding for 1,000 ms before moving makes the gesture a long press, which starts
                // the drag.
                advanceEventTime(1_000)
                // Twenty moves of 30 px drag the item 600 px upward.
                repeat(20) { moveBy(androidx.compose.ui.geometry.Offset(0f, -30f)) }
                up()
            }
            compose.waitForIdle()
            // The order is saved as a comma-joined list of control ids.
            val order = SettingsRepository(app).getString("watch_controls_order")!!.split(',')
            assertTrue(order.indexOf("lock_phone") < order.indexOf("stay_awake"))
            // The saved list holds four distinct ids, so the drag did not drop an entry.
            assertEquals(4, order.toSet().size)
        }
    }

    /**
     * Matches the switch through its title, which sits beside it as a sibling; the callers search
     * the unmerged tree because merging hides that sibling.
     */
    private fun switchOf(res: Int) = isToggleable() and hasAnySibling(hasText(text(res)))

    @Test
    fun wirelessDebuggingSwitchKeepsItsState() {
        open("Watch").use {
            compose.onNode(switchOf(R.string.feat_watch_wireless_debugging_title), useUnmergedTree = true)
                .performScrollTo().performClick()
            assertTrue(prefs.getBoolean("watch_adb_wifi_enabled", false))
        }
        // A second launch builds the screen afresh, so the switch being on shows its state was
        // read back from storage.
        open("Watch").use {
            compose.onNode(switchOf(R.string.feat_watch_wireless_debugging_title), useUnmergedTree = true).assertIsOn()
        }
    }

    @Test
    fun syncSwitchesSaveTheirStateAndStartTheirSync() {
        // Grants the permissions the calendar and call sync switches need, so turning them on
        // starts their sync rather than asking for permission.
        shadowOf(app).grantPermissions(
            Manifest.permission.READ_CALENDAR, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS,
            Manifest.permission.ANSWER_PHONE_CALLS
        )
        // notification access, which the notification sync switch needs
        android.provider.Settings.Secure.putString(
            app.contentResolver, "enabled_notification_listeners",
            "${app.packageName}/${app.packageName}.services.NotificationListener"
        )
        open("Watch").use {
            for (res in listOf(
                R.string.feat_sync_sound_mode_title, R.string.feat_sync_location_reached_title,
                R.string.feat_calendar_sync_title, R.string.watch_call_sync_title, R.string.watch_notif_sync_title
            )) {
                // Each switch is clicked, and then must report on.
                compose.onNode(switchOf(res), useUnmergedTree = true).performScrollTo().performClick()
                compose.onNode(switchOf(res), useUnmergedTree = true).assertIsOn()
            }
        }
        // These keys are written when the switches are turned on; the calendar switch is checked
        // through its observer below instead.
        assertTrue(prefs.getBoolean("watch_sync_sound_mode_enabled", false))
        assertTrue(prefs.getBoolean("watch_sync_location_reached_enabled", false))
        assertTrue(prefs.getBoolean("call_sync_enabled", false))
        assertTrue(prefs.getBoolean("notification_sync_enabled", false))
        // the calendar sync now follows the calendars, the call sync the phone's call state
        assertTrue(shadowOf(app.contentResolver).getContentObservers(CalendarContract.CONTENT_URI).isNotEmpty())
        // Turning on call sync registers a receiver for phone state changes.
        assertTrue(shadowOf(app).registeredReceivers.any {
            it.intentFilter.hasAction(android.telephony.TelephonyManager.ACTION_PHONE_STATE_CHANGED)
        })
    }

    @Test
    fun watchfacePromoButtonAsksTheWatch() {
        open("Watchface").use {
            compose.onNodeWithText(text(R.string.watchface_promo_step3_title)).assertExists()
            compose.onNode(hasText(text(R.string.watchface_promo_step3_action)) and hasClickAction()).performClick()
            // No assertion follows: the test passes if the click and the work it starts run until
            // idle without throwing.
            compose.waitForIdle()
        }
    }
}
