/*
 * The settings screens of the features that run in the accessibility service, opened as the
 * feature list opens them (FeatureSettingsActivity with the feature's id): what the user sets on
 * the conscious gate, back gesture and Shut-Up! screens is saved, and the back gesture's global
 * width reaches the system through the Shizuku stand-in.
 */
package com.qualario.essentials.a11y

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.qualario.essentials.FeatureSettingsActivity
import com.qualario.essentials.R
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.domain.model.RestoreMode
import com.qualario.essentials.domain.model.ShutUpAppConfig
import com.qualario.essentials.services.tiles.ScreenOffAccessibilityService
import com.qualario.essentials.viewmodels.MainViewModel
import kotlin.math.abs
import androidx.lifecycle.ViewModelProvider
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rikka.shizuku.Shizuku
import stubs.shizuku.ShizukuServerStandIn

/**
 * Each test opens one feature's settings screen, acts on it through Compose semantics, and then
 * reads back through a SettingsRepository what the screen saved.
 */
@RunWith(RobolectricTestRunner::class)
class A11ySettingsScreensTest {
    /**
     * The rule sets no content of its own: its node queries search whatever activity open() has
     * launched.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The same Application that the launched screens use, so the repository below reads what they
     * wrote.
     */
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val settings = SettingsRepository(app)

    /** The view model factory keeps the first test's Application; the screens must write to this one's settings. */
    @Before
    fun forgetEarlierApplication() =
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)

    @After
    fun disconnectShizuku() = Shizuku.onBinderReceived(null, app.packageName)

    /**
     * The extra's value is the feature's name as the tests pass it; each caller closes the
     * scenario with use.
     */
    private fun open(feature: String) = ActivityScenario.launch<FeatureSettingsActivity>(
        Intent(app, FeatureSettingsActivity::class.java).putExtra("feature", feature)
    )

    /**
     * Resolves the resource with its format arguments, so
     * text(R.string.conscious_gate_delay_seconds_value, 10) matches the label as the app formats
     * it for 10.
     */
    private fun text(id: Int, vararg args: Any) = compose.onNodeWithText(app.getString(id, *args))

    /**
     * Polls the condition, idling the main looper and sleeping 10 ms each round so work on other
     * threads can finish; fails with "timed out" after 5 seconds.
     */
    private fun awaitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun theConsciousGateScreenSavesItsSwitchDelayAndTitleAndPreviewsThem() {
        // Lists ScreenOffAccessibilityService as an enabled accessibility service, in the
        // setting's package/class form, before the screen opens.
        Settings.Secure.putString(
            app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "${app.packageName}/${ScreenOffAccessibilityService::class.java.name}"
        )
        open("Conscious gate").use {
            compose.waitForIdle()
            // Takes the first toggleable node as the gate's switch; the save is awaited for up to
            // 5 seconds, not read right after the click.
            compose.onAllNodes(isToggleable())[0].performClick()
            compose.waitUntil(5_000) { settings.getBoolean(MainViewModel.KEY_CONSCIOUS_GATE_ENABLED) }

            text(R.string.conscious_gate_delay_title).performScrollTo().performClick()
            text(R.string.conscious_gate_delay_seconds_value, 10).performClick()
            // The default of 0 makes a delay that was never saved fail this check.
            assertEquals(10, settings.getInt(SettingsRepository.KEY_CONSCIOUS_GATE_DELAY, 0))

            text(R.string.conscious_gate_title_label).performScrollTo().performTextInput("Breathe first")
            assertEquals("Breathe first", settings.getString(SettingsRepository.KEY_CONSCIOUS_GATE_TITLE))

            text(R.string.conscious_gate_preview_button).performScrollTo().performClick()
            compose.waitUntil(5_000) {
                compose.onAllNodes(hasText(app.getString(R.string.conscious_gate_hold_to_continue, 10)))
                    .fetchSemanticsNodes().isNotEmpty()
            }
            // The title is expected twice on screen: once in the text field and once in the
            // preview.
            assertEquals(2, compose.onAllNodes(hasText("Breathe first")).fetchSemanticsNodes().size)
        }
    }

    @Test
    fun theBackGestureSliderWritesTheLeftEdgeWidthThroughTheShell() {
        Shizuku.onBinderReceived(ShizukuServerStandIn(app, true), app.packageName)
        open("Back gesture").use {
            // Takes the first node with a progress range as the slider and sets it to 0.3.
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))[0]
                .performSemanticsAction(SemanticsActions.SetProgress) { it(0.3f) }
            // Polls rather than asserting at once, because the write goes through the shell; a
            // tolerance of 0.01 absorbs float rounding, and 1f is returned while the key is unset.
            awaitUntil {
                abs(Settings.Secure.getFloat(app.contentResolver, "back_gesture_inset_scale_left", 1f) - 0.3f) < 0.01f
            }
            // The right edge must still read the unset default, so only the left width changed.
            assertEquals(1f, Settings.Secure.getFloat(app.contentResolver, "back_gesture_inset_scale_right", 1f))
        }
    }

    @Test
    fun theShutUpScreenSavesTheRestoreModeAndAnAppsSwitches() {
        // Installs a package labelled "Bank", so the screen's app list can show it under that
        // label.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.bank"
            applicationInfo = ApplicationInfo().apply {
                packageName = "com.example.bank"
                nonLocalizedLabel = "Bank"
            }
        })
        // The config names only the package; the test then expects one click to clear
        // disableUsbDebugging while disableDeveloperOptions stays true.
        settings.saveShutUpConfigs(listOf(ShutUpAppConfig("com.example.bank")))
        open("Shut-Up!").use {
            text(R.string.shut_up_restore_mode_notification).performClick()
            assertEquals(RestoreMode.NOTIFICATION, settings.getShutUpRestoreMode())

            // Opens the app's entry so that its switches are shown.
            compose.onNodeWithText("Bank").performScrollTo().performClick()
            text(R.string.shut_up_disable_usb_debugging).performClick()
            compose.waitUntil(5_000) { !settings.getShutUpConfigs().single().disableUsbDebugging }
            assertTrue(settings.getShutUpConfigs().single().disableDeveloperOptions)
        }
    }
}
