/*
 * The jobs of the accessibility service, started as the system starts it (created, then
 * connected) and fed the key events and accessibility events the system would send: volume steps,
 * screen off from an automation, per-app back gesture widths through the Shizuku stand-in, and
 * Shut-Up! (apply, restore after the delay, auto-archive, the launcher shortcut). Results are read
 * from the device: stream volume, global actions, secure and global settings, package states.
 */
package com.qualario.essentials.a11y

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.KeyEvent
import android.view.ViewConfiguration
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityWindowInfo
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.qualario.essentials.ShutUpShortcutActivity
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.domain.diy.Action
import com.qualario.essentials.domain.model.BackGestureAppConfig
import com.qualario.essentials.domain.model.ShutUpAppConfig
import com.qualario.essentials.services.automation.executors.CombinedActionExecutor
import com.qualario.essentials.services.tiles.ScreenOffAccessibilityService
import com.qualario.essentials.utils.FreezeManager
import com.qualario.essentials.viewmodels.MainViewModel
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast
import rikka.shizuku.Shizuku
import stubs.shizuku.ShizukuServerStandIn

/**
 * Each test gets a newly created and connected service from the setup below. It drives the service
 * only through onKeyEvent and onAccessibilityEvent, as the system would, and then reads what those
 * calls changed on the Robolectric device.
 */
@RunWith(RobolectricTestRunner::class)
class AccessibilityJobsTest {
    /**
     * createEmptyComposeRule starts no activity of its own; the one test that needs an activity
     * launches it explicitly with ActivityScenario.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Feature switches and per-app configs are written through the same repository class the app
     * uses, and the assertions rely on the service picking them up when it handles the next event.
     */
    private val settings = SettingsRepository(app)
    /**
     * The !! makes setup fail at once if the Robolectric context has no AudioManager, rather than
     * later inside a test.
     */
    private val audio = app.getSystemService(AudioManager::class.java)!!
    private val resolver = app.contentResolver
    private lateinit var controller: ServiceController<ScreenOffAccessibilityService>
    private lateinit var service: ScreenOffAccessibilityService

    @Before
    fun startService() {
        // The Shizuku binder is handed over before the service is created, so anything the service
        // does on creation or connection already finds a binder.
        Shizuku.onBinderReceived(ShizukuServerStandIn(app, true), app.packageName)
        // create() runs only onCreate. onServiceConnected is called by hand on the next lines to
        // complete the created-then-connected order the system uses.
        controller = Robolectric.buildService(ScreenOffAccessibilityService::class.java).create()
        service = controller.get()
        service.onServiceConnected()
    }

    @After
    fun stopService() {
        // The service is destroyed while the Shizuku binder is still present, then the binder is
        // cleared so the next test starts with none.
        controller.destroy()
        Shizuku.onBinderReceived(null, app.packageName)
    }

    /**
     * downTime and eventTime are both "now" and the repeat count is 0, so every call is a fresh
     * press. The Boolean from onKeyEvent is returned: true means the service consumed the key.
     */
    private fun key(action: Int, code: Int = KeyEvent.KEYCODE_VOLUME_UP) =
        service.onKeyEvent(KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, code, 0))

    /**
     * A window-state change that carries only a package name is how these tests say an app came to
     * the front.
     */
    private fun appInFront(pkg: String) = service.onAccessibilityEvent(
        AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg }
    )

    /**
     * Advances the main looper's fake clock by ms and runs every delayed post that falls due in
     * that span; no real time passes.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun music() = audio.getStreamVolume(AudioManager.STREAM_MUSIC)

    /**
     * Polls for up to 5 s of real time, idling the main looper each round and sleeping 10 ms so
     * work finishing on other threads can land. It fails with "timed out" once the deadline has
     * passed.
     */
    private fun awaitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Besides installing the package, this registers a MAIN/LAUNCHER activity named pkg.Main, so
     * the package has something to start. The shortcut test checks exactly that start.
     */
    private fun install(pkg: String) {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
        })
        val main = ComponentName(pkg, "$pkg.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(main)
        shadowOf(app.packageManager).addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        })
    }

    @Test
    fun aVolumeKeyStepsTheMusicStreamAndHoldingRepeatsUntilRelease() {
        // With 3 steps per press from volume 2: the press gives 5, one repeat after the key repeat
        // timeout gives 8, and after release 2 s of idling still leaves 8, showing the repeats
        // stopped.
        settings.putBoolean(MainViewModel.KEY_VOLUME_STEPS_ENABLED, true)
        settings.putInt(SettingsRepository.KEY_VOLUME_STEPS_PER_PRESS, 3)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0)

        assertTrue(key(KeyEvent.ACTION_DOWN))
        assertEquals(5, music())
        idle(ViewConfiguration.getKeyRepeatTimeout() + 100L) // the first repeat comes after the key repeat timeout
        assertEquals(8, music())
        assertTrue(key(KeyEvent.ACTION_UP))
        idle(2_000)
        assertEquals(8, music())
    }

    @Test
    fun volumeKeysAreLeftAloneWhenOffInACallWithAnAlarmOrUnderAnotherVolumePanel() {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        // The feature has not been switched on yet in this test, so the press must not be
        // consumed.
        assertFalse("feature off", key(KeyEvent.ACTION_DOWN))

        // Each guard below is undone before the next one is tried, so each refusal is caused by
        // one condition only.
        settings.putBoolean(MainViewModel.KEY_VOLUME_STEPS_ENABLED, true)
        audio.mode = AudioManager.MODE_IN_CALL
        assertFalse("in a call", key(KeyEvent.ACTION_DOWN))
        audio.mode = AudioManager.MODE_NORMAL

        shadowOf(audio).setActivePlaybackConfigurationsFor(
            listOf(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build())
        )
        assertFalse("alarm playing", key(KeyEvent.ACTION_DOWN))
        shadowOf(audio).setActivePlaybackConfigurationsFor(emptyList())

        // A system-type window titled "Volume" stands for another volume panel. The
        // TYPE_WINDOWS_CHANGED event tells the service the window list changed.
        val panel = AccessibilityWindowInfo.obtain()
        shadowOf(panel).setType(AccessibilityWindowInfo.TYPE_SYSTEM)
        shadowOf(panel).setTitle("Volume")
        shadowOf(service).setWindows(listOf(panel))
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOWS_CHANGED))
        assertFalse("another volume panel", key(KeyEvent.ACTION_DOWN))
        // Volume is still 5, so none of the refused presses moved it.
        assertEquals(5, music())

        shadowOf(service).setWindows(emptyList())
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOWS_CHANGED))
        // No per-press count is stored in this test, so the rise from 5 to 7 is the service's step
        // with its default setting.
        assertTrue(key(KeyEvent.ACTION_DOWN))
        assertEquals(7, music())
    }

    @Test
    fun theScreenOffActionOfAnAutomationLocksTheScreenThroughTheService() {
        // The service is listed as enabled in secure settings before the executor runs, since the
        // screen-off action goes through it.
        Settings.Secure.putString(
            resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "${app.packageName}/${ScreenOffAccessibilityService::class.java.name}"
        )
        // runBlocking is needed because executeAll suspends. Success means exactly one lock-screen
        // global action on the connected service.
        runBlocking { CombinedActionExecutor.executeAll(app, listOf(Action.ScreenOff())) }
        assertEquals(
            listOf(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN),
            shadowOf(service).globalActionsPerformed
        )
    }

    @Test
    fun anAppsBackGestureWidthsApplyWhileItIsInFrontAndTheNormalOnesReturnAfter() {
        settings.saveBackGestureAppConfigs(listOf(BackGestureAppConfig("com.example.reader", 0.5f, 0f)))
        // Unset keys read as 1f here, so the "normal" widths checked later are 1f whether the
        // service writes them back or deletes them.
        fun scale(left: Boolean) = Settings.Secure.getFloat(
            resolver, if (left) "back_gesture_inset_scale_left" else "back_gesture_inset_scale_right", 1f
        )

        appInFront("com.example.reader")
        awaitUntil { scale(true) == 0.5f && scale(false) == 0f }

        appInFront("com.example.mail")
        awaitUntil { scale(true) == 1f && scale(false) == 1f }
    }

    @Test
    fun shutUpTurnsDebuggingOffInItsAppRestoresAfterTheDelayThenArchivesTheApp() {
        install("com.example.bank")
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        Settings.Global.putString(resolver, "development_settings_enabled", "1")
        Settings.Global.putString(resolver, "adb_enabled", "1")
        Settings.Secure.putString(resolver, Settings.Secure.DEFAULT_INPUT_METHOD, "com.example/.Keys")
        settings.putString(SettingsRepository.KEY_SHUT_UP_KEYBOARD, "com.example/.SafeKeys")
        settings.saveShutUpConfigs(listOf(ShutUpAppConfig("com.example.bank", autoArchive = true)))

        appInFront("com.example.bank")
        // The settings change synchronously with the window event: developer options and USB
        // debugging go to "0" and the configured keyboard takes over.
        assertEquals("0", Settings.Global.getString(resolver, "development_settings_enabled"))
        assertEquals("0", Settings.Global.getString(resolver, "adb_enabled"))
        assertEquals("com.example/.SafeKeys", Settings.Secure.getString(resolver, Settings.Secure.DEFAULT_INPUT_METHOD))

        appInFront("com.example.mail")
        // After 4 s away from the app, debugging is still off. By 5.5 s everything is back and the
        // toast has shown, so the restore delay lies between those two times.
        idle(4_000)
        assertEquals("0", Settings.Global.getString(resolver, "adb_enabled"))
        idle(1_500)
        assertEquals("1", Settings.Global.getString(resolver, "development_settings_enabled"))
        assertEquals("1", Settings.Global.getString(resolver, "adb_enabled"))
        assertEquals("com.example/.Keys", Settings.Secure.getString(resolver, Settings.Secure.DEFAULT_INPUT_METHOD))
        assertTrue(ShadowToast.showedToast(app.getString(com.qualario.essentials.R.string.shut_up_toast_restored)))

        // Auto-archive comes well after the restore and is awaited, since freezing completes off
        // the main looper.
        idle(10_500)
        awaitUntil { FreezeManager.isAppFrozen(app, "com.example.bank") }
    }

    @Test
    fun restoringKeepsDebuggingOffWhenHiddenDebuggingIsOnAndComingBackCancelsTheRestore() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        Settings.Global.putString(resolver, "development_settings_enabled", "1")
        Settings.Global.putString(resolver, "adb_wifi_enabled", "1")
        settings.saveShutUpConfigs(listOf(ShutUpAppConfig("com.example.bank")))

        // Coming back 2 s after leaving, before the restore delay has run out, must cancel the
        // pending restore: 10 s later wireless debugging is still "0".
        appInFront("com.example.bank")
        appInFront("com.example.mail")
        idle(2_000)
        appInFront("com.example.bank")
        idle(10_000)
        assertEquals("0", Settings.Global.getString(resolver, "adb_wifi_enabled"))

        // With hidden debugging support on, the restore brings wireless debugging back but leaves
        // developer options at "0".
        settings.putBoolean("hidden_debugging_support", true)
        appInFront("com.example.mail")
        idle(6_000)
        assertEquals("0", Settings.Global.getString(resolver, "development_settings_enabled"))
        assertEquals("1", Settings.Global.getString(resolver, "adb_wifi_enabled"))
    }

    @Test
    fun theShutUpShortcutUnfreezesItsAppAppliesItsSettingsAndStartsIt() {
        install("com.example.bank")
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        Settings.Global.putString(resolver, "adb_enabled", "1")
        settings.saveShutUpConfigs(listOf(ShutUpAppConfig("com.example.bank")))
        // The app starts frozen, so the shortcut has to unfreeze it before it can be started.
        FreezeManager.freezeApp(app, "com.example.bank")

        val intent = Intent(app, ShutUpShortcutActivity::class.java)
            .putExtra(ShutUpShortcutActivity.EXTRA_PACKAGE_NAME, "com.example.bank")
        ActivityScenario.launch<ShutUpShortcutActivity>(intent).use {
            var started: Intent? = null
            awaitUntil {
                // nextStartedActivity removes the intent from the queue, so the first non-null
                // value is kept with ?: instead of being polled again.
                started = started ?: shadowOf(app).nextStartedActivity
                started != null
            }
            assertEquals("com.example.bank", started!!.component?.packageName)
            assertFalse(FreezeManager.isAppFrozen(app, "com.example.bank"))
            assertEquals("0", Settings.Global.getString(resolver, "adb_enabled"))
        }
    }
}
