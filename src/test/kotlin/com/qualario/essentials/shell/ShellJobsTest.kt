/*
 * The jobs of the privileged shell, each through the app's own Shizuku path to the stand-in of
 * Shizuku's server, which plays the commands on the Robolectric device: grant all from the
 * settings (and its refusal without Shizuku), the shell-backed switches, the Standby apps page, the
 * Status bar icons page's Restart SystemUI button and the Shizuku permission card. Results are read
 * back from the device's state.
 */
package com.qualario.essentials.shell

import android.Manifest
import android.app.AppOpsManager
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Looper
import android.os.Process
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.qualario.essentials.FeatureSettingsActivity
import com.qualario.essentials.MainActivity
import com.qualario.essentials.R
import com.qualario.essentials.SettingsActivity
import com.qualario.essentials.domain.model.AppPermission
import com.qualario.essentials.utils.PermissionUIHelper
import com.qualario.essentials.viewmodels.MainViewModel
import com.qualario.essentials.viewmodels.setAppStandbyBucket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import rikka.shizuku.Shizuku
import stubs.shizuku.ShizukuServerStandIn

/**
 * Runs under Robolectric; each test reads its result from device state such as settings, app ops
 * and standby buckets, or from the commands a ShizukuServerStandIn records.
 */
@RunWith(RobolectricTestRunner::class)
class ShellJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Used by the standby tests to read each app's bucket on the device.
     */
    private val usageStats = app.getSystemService(UsageStatsManager::class.java)!!

    /**
     * Both annotations sit on one method, so each test starts and ends with no server; a test that
     * needs Shizuku calls connectShizuku itself.
     */
    @Before
    @After
    fun disconnectShizuku() = Shizuku.onBinderReceived(null, app.packageName)

    /** Hands a Shizuku server to the client library, as the Shizuku app does. */
    private fun connectShizuku(granted: Boolean = true) =
        ShizukuServerStandIn(app, granted).also { Shizuku.onBinderReceived(it, app.packageName) }

    /**
     * Installs a labelled package; [overlayTarget], when given, marks it as an overlay for that
     * package.
     */
    private fun install(pkg: String, label: String, overlayTarget: String? = null) =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            this.overlayTarget = overlayTarget
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg
                nonLocalizedLabel = label
            }
        })

    /** Lets the main looper and the IO threads work until [condition] holds (5 s at most). */
    private fun awaitUntil(condition: () -> Boolean) {
        // Polls every 10 ms after idling the main looper; the assertTrue inside the loop fails the
        // test with "timed out" once 5 s pass.
        val end = System.currentTimeMillis() + 5_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Launches the feature screen named by the "feature" extra, runs [block] while it is open,
     * then closes it.
     */
    private fun open(feature: String, block: () -> Unit) = ActivityScenario.launch<FeatureSettingsActivity>(
        Intent(app, FeatureSettingsActivity::class.java).putExtra("feature", feature)
    ).use { block() }

    /**
     * The label must also carry a click action, so the grant button is picked over any other text
     * with the same words.
     */
    private fun clickGrantAll() = compose.onNode(hasText(app.getString(R.string.permission_grant_action)) and hasClickAction())
        .performScrollTo().performClick()

    @Test
    fun grantAllSendsEachGrantThroughShizukuAndRefreshesThePermissions() {
        // With the default granted = true, the app's own Shizuku calls go through.
        val shizuku = connectShizuku()
        ActivityScenario.launch(SettingsActivity::class.java).use {
            val writeSecure = app.getString(R.string.perm_write_secure_title)
            // The missing permission is listed before the grant, so its removal later shows that
            // the list was refreshed.
            compose.onNodeWithText(writeSecure).assertExists()
            clickGrantAll()
            // The toast is the sign that the grant finished; the checks below run only after it.
            compose.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() != null }
            assertEquals(app.getString(R.string.toast_permissions_granted), ShadowToast.getTextOfLatestToast())
            // The recorded command must name this package and the WRITE_SECURE_SETTINGS permission
            // exactly.
            assertTrue("pm grant ${app.packageName} ${Manifest.permission.WRITE_SECURE_SETTINGS}" in shizuku.commands)
            assertEquals(PackageManager.PERMISSION_GRANTED, app.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS))
            // Usage access is an app op, not a runtime permission, so it is read through
            // AppOpsManager.
            val usageAccess = app.getSystemService(AppOpsManager::class.java)!!
                .unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName)
            assertEquals(AppOpsManager.MODE_ALLOWED, usageAccess)
            // the list shows missing permissions only: the granted one has left it
            compose.onNodeWithText(writeSecure).assertDoesNotExist()
        }
    }

    @Test
    fun grantAllWithoutShizukuSaysItIsNotRunning() {
        // No server is connected here, so the grant is refused and the not-running toast shows.
        ActivityScenario.launch(SettingsActivity::class.java).use {
            clickGrantAll()
            compose.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() != null }
            assertEquals(app.getString(R.string.shizuku_not_running_desc), ShadowToast.getTextOfLatestToast())
            // The permission must still not be granted afterwards.
            assertNotEquals(PackageManager.PERMISSION_GRANTED, app.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS))
        }
    }

    @Test
    fun wirelessDisplayCertificationSwitchWritesTheSettingAndReadsItBack() {
        connectShizuku()
        val title = app.getString(R.string.feat_wireless_display_certification_title)
        // The switch is the toggleable node whose sibling carries the title; it is searched in the
        // unmerged tree, where the switch and its title are separate nodes.
        val switch = isToggleable() and hasAnySibling(hasText(title))
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.mainClock.advanceTimeBy(1_000)
            // The match requires a vertical scroll axis range, so a horizontally scrolling node
            // with the same action is not chosen.
            compose.onNode(hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
                .performScrollToNode(hasText(title))
            // The switch is checked off before the click, so the later on state can only come from
            // the write.
            compose.onNode(switch, useUnmergedTree = true).assertIsOff().performClick()
            // The click must end with "1" stored under WIFI_DISPLAY_CERTIFICATION_ON.
            compose.waitUntil(5_000) {
                Settings.Global.getString(app.contentResolver, MainViewModel.WIFI_DISPLAY_CERTIFICATION_ON) == "1"
            }
            // the switch follows the value read back from the device, off the main thread
            compose.waitUntil(5_000) { runCatching { compose.onNode(switch, useUnmergedTree = true).assertIsOn() }.isSuccess }
        }
    }

    @Test
    fun shellSwitchesWriteTheirSettingsAndFollowTheDevice() {
        connectShizuku()
        // The overlay package targets com.android.systemui, so the transparent navigation bar has
        // an overlay to act on.
        install(MainViewModel.TRANSPARENT_NAVIGATION_BAR_OVERLAY, "Transparent navigation bar", "com.android.systemui")
        // The view model is driven directly, with no screen; each setter is followed by a wait on
        // its state flow.
        val vm = MainViewModel(app)
        val resolver = app.contentResolver
        vm.setMobileDataAlwaysOnEnabled(true, app)
        awaitUntil { vm.isMobileDataAlwaysOnEnabled.value }
        vm.setAllowOverlaysInSettingsEnabled(true, app)
        awaitUntil { vm.isAllowOverlaysInSettingsEnabled.value }
        // A limit of 1_000_000 bytes per second, which the check below expects stored as the
        // string "1000000".
        vm.setNetworkDownloadRateLimit(1_000_000, app)
        awaitUntil { vm.networkDownloadRateLimit.value == 1_000_000 }
        vm.setTransparentNavigationBarEnabled(true, app)
        awaitUntil { vm.isTransparentNavigationBarEnabled.value }
        // These two setters take the context first and have no state flow awaited, so their
        // settings are polled instead.
        vm.setShowNotificationSnoozeEnabled(app, true)
        vm.setAudioSafeVolumeDisabled(app, true)
        awaitUntil { Settings.Secure.getString(resolver, "show_notification_snooze") == "1" }
        awaitUntil { Settings.Global.getString(resolver, "audio_safe_volume_state") == "1" }
        // The stored values are read only after all the waits, so each write has landed.
        assertEquals("1", Settings.Global.getString(resolver, MainViewModel.MOBILE_DATA_ALWAYS_ON))
        assertEquals("1", Settings.Secure.getString(resolver, MainViewModel.SECURE_OVERLAY_SETTINGS))
        assertEquals("1000000", Settings.Global.getString(resolver, MainViewModel.INGRESS_RATE_LIMIT_BYTES_PER_SECOND))
        // changed on the device behind the app's back: the switch follows on the next check
        Settings.Global.putString(resolver, MainViewModel.MOBILE_DATA_ALWAYS_ON, "0")
        // check re-reads the device, so the 0 written directly shows up in the state flow.
        vm.check(app)
        awaitUntil { !vm.isMobileDataAlwaysOnEnabled.value }
    }

    @Test
    fun standbyAppsPageMovesOneAppAndTwoTogether() {
        connectShizuku()
        install("com.example.maps", "Maps")
        // The lowercase label tests the ordering: by code point "Maps" would come before "camera",
        // but ignoring case c comes before m.
        install("com.example.camera", "camera")
        val (active, rare, restricted) = listOf(R.string.standby_bucket_active, R.string.standby_bucket_rare,
            R.string.standby_bucket_restricted).map(app::getString)
        val bucketOf = { pkg: String -> usageStats.getAppStandbyBucket("com.example.$pkg") }
        open("Standby apps") {
            // Maps first shows the active bucket, so the list has loaded before any change.
            compose.waitUntil(5_000) { compose.onAllNodes(hasText("Maps") and hasText(active)).fetchSemanticsNodes().isNotEmpty() }
            // listed by label, ignoring case
            assertEquals(listOf("camera", "Maps"), compose.onAllNodes(hasText("camera") or hasText("Maps"))
                .fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].first().text })
            // Tapping the app opens the bucket choice; after picking rare, the row shows it at
            // once and the device bucket follows.
            compose.onNodeWithText("Maps").performClick()
            compose.onNodeWithText(rare).performClick()
            compose.onNode(hasText("Maps") and hasText(rare)).assertExists()
            compose.waitUntil(5_000) { bucketOf("maps") == UsageStatsManager.STANDBY_BUCKET_RARE }
            // Ticks both apps' switches, each found as the toggleable beside its label.
            listOf("Maps", "camera").forEach {
                compose.onNode(isToggleable() and hasAnySibling(hasText(it)), useUnmergedTree = true).performClick()
            }
            // The action for the chosen apps then moves both together to restricted.
            compose.onNodeWithText(app.getString(R.string.standby_apps_chosen_title)).performClick()
            compose.onNodeWithText(restricted).performClick()
            compose.onNode(hasText("camera") and hasText(restricted)).assertExists()
            compose.onNode(hasText("Maps") and hasText(restricted)).assertExists()
            compose.waitUntil(5_000) {
                // Both buckets must read STANDBY_BUCKET_RESTRICTED on the device.
                listOf("maps", "camera").map(bucketOf) == List(2) { UsageStatsManager.STANDBY_BUCKET_RESTRICTED }
            }
        }
    }

    @Test
    fun bucketConstantsMapToTheirNamesInTheCommand() {
        val shizuku = connectShizuku()
        install("com.example.maps", "Maps")
        val vm = MainViewModel(app)
        val expected = mutableListOf<String>()
        // Each known bucket constant maps to its name in the command; the unknown value 99 falls
        // back to active.
        listOf(
            UsageStatsManager.STANDBY_BUCKET_ACTIVE to "active",
            UsageStatsManager.STANDBY_BUCKET_WORKING_SET to "working_set",
            UsageStatsManager.STANDBY_BUCKET_FREQUENT to "frequent",
            UsageStatsManager.STANDBY_BUCKET_RARE to "rare",
            UsageStatsManager.STANDBY_BUCKET_RESTRICTED to "restricted",
            99 to "active"
        ).forEach { (bucket, name) ->
            vm.setAppStandbyBucket(bucket, app, "com.example.maps")
            // expected grows by one command per call, and the wait compares the whole filtered
            // list, so each call must add exactly one set-standby-bucket command, in call order.
            expected += "am set-standby-bucket com.example.maps $name"
            awaitUntil { shizuku.commands.filter { it.startsWith("am set-standby-bucket") } == expected }
        }
    }

    @Test
    fun restartSystemUiButtonOfTheStatusBarIconsPageCrashesIt() {
        val shizuku = connectShizuku()
        open("Statusbar icons") {
            compose.onNodeWithText(app.getString(R.string.restart_systemui)).performScrollTo().performClick()
            // The button's work is confirmed by the recorded command alone.
            compose.waitUntil(5_000) { "am crash com.android.systemui" in shizuku.commands }
        }
    }

    @Test
    fun lockedScreenBlocksTheStatusBarUntilUnlock() {
        val shizuku = connectShizuku()
        // The locked-screen security is turned on before the screen-off broadcast is sent.
        MainViewModel(app).setScreenLockedSecurityEnabled(true, app)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        // Screen off must leave exactly statusbar-expansion and quick-settings disabled, no more.
        awaitUntil { shizuku.statusBarDisableFlags == setOf("statusbar-expansion", "quick-settings") }
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        // On unlock the flags must clear and the none command must be sent.
        awaitUntil { shizuku.statusBarDisableFlags.isEmpty() && "cmd statusbar send-disable-flag none" in shizuku.commands }
    }

    @Test
    fun shizukuCardAsksForThePermissionAndShowsTheAnswer() {
        // The server starts without the permission and with userAllows true, so a request is
        // answered yes.
        val shizuku = connectShizuku(granted = false).apply { userAllows = true }
        val vm = MainViewModel(app)
        // The lambda builds the card anew on each call, so every check sees the current state
        // rather than an earlier item.
        val card = { PermissionUIHelper.getPermissionItem(AppPermission.SHIZUKU, app, vm) }
        // Shizuku counts as available even while the permission is still missing.
        assertTrue(vm.isShizukuAvailable.value)
        assertFalse(card().isGranted)
        card().onActionClick()
        awaitUntil { card().isGranted }
        assertEquals(R.string.perm_action_granted, card().actionButtonText)
        // The server also records the permission as granted.
        assertTrue(shizuku.isPermissionGranted)
    }
}
