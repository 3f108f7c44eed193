/*
 * The app's own update check against the web stand-in's update manifest: at start a newer
 * versionCode marks an update (the badge's state) and posts the notification; with the
 * notification setting off none is posted; an answer the check can't use, or one that is not
 * newer, reports no update.
 */
package com.qualario.essentials.updates

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.qualario.essentials.MainActivity
import com.qualario.essentials.viewmodels.MainViewModel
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
import stubs.http.WebStandIn

@RunWith(RobolectricTestRunner::class)
class OwnUpdateCheckTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Application get() = ApplicationProvider.getApplicationContext()
    private val web = WebStandIn()
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    @Before
    fun grantNotifications() = shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    @Before
    @After
    fun forgetEarlierChecks() {
        MainViewModel.cachedIsUpdateAvailable = false
        MainViewModel.cachedUpdateInfo = null
    }

    @After
    fun closeWeb() = web.close()

    /**
     * Starts the app as the launcher does, runs [block] on its view model once [until] holds.
     * (Its MainViewModel may hold the Application of the run's first test: AndroidViewModelFactory
     * keeps the first one it is given, so these tests write no setting.)
     */
    private fun startApp(until: (MainViewModel) -> Boolean, block: (MainViewModel) -> Unit) =
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.mainClock.advanceTimeBy(1_000)
            lateinit var viewModel: MainViewModel
            scenario.onActivity { viewModel = it.viewModel }
            compose.waitUntil(5_000) { until(viewModel) }
            block(viewModel)
        }

    /** A check the user asks for (isManual), waited for: the request runs on IO, the result lands on the main looper. */
    private fun checkNow(viewModel: MainViewModel): Boolean {
        viewModel.checkForUpdates(context, true)
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (!viewModel.isCheckingUpdate.value) break
            Thread.sleep(50)
        }
        return viewModel.isUpdateAvailable.value
    }

    @Test
    fun aNewerVersionCodeAtStartMarksTheUpdateAndNotifies() {
        web.manifest("""{"stable": {"version": "2.1.0", "versionCode": 40}}""")
        startApp(until = { it.isUpdateAvailable.value }) {
            assertEquals("2.1.0", it.updateInfo.value!!.versionName)
            val notification = notifications.single()
            assertEquals("Update available", notification.extras.getString(Notification.EXTRA_TITLE))
            assertEquals("2.1.0", notification.extras.getString(Notification.EXTRA_TEXT))
        }
    }

    @Test
    fun noNotificationWithTheSettingOff() {
        val viewModel = MainViewModel(context).apply { isUpdateNotificationEnabled.value = false }
        web.manifest("""{"stable": {"version": "2.1.0", "versionCode": 40}}""")
        assertTrue(checkNow(viewModel))
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun anUnusableOrOlderAnswerReportsNoUpdate() {
        MainViewModel(context).let { viewModel ->
            web.manifest("""{"stable": {"version": "2.1.0"}}""")
            assertFalse(checkNow(viewModel))
            web.manifest("""{"stable": {"version": "2.1.0", "versionCode": 40}, "pad": "${"x".repeat(40_000)}"}""")
            assertFalse(checkNow(viewModel))
            web.manifest("""{"stable": {"version": "2.1.0", "versionCode": 40}}""", status = 500)
            assertFalse(checkNow(viewModel))
            shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).longVersionCode = 40
            web.manifest("""{"stable": {"version": "2.1.0", "versionCode": 40}}""")
            assertFalse(checkNow(viewModel))
            assertTrue(notifications.isEmpty())
        }
    }
}
