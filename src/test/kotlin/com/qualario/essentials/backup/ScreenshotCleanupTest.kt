/*
 * Screenshot clean-up as the system drives it, against the media provider stand-in: a new
 * screenshot with auto clean on gets its notification and a deletion after the set days; the
 * notification's Trash now, Undo and Keep do what they say; the scheduled deletion trashes it when
 * it runs, but not a starred one; a screenshot shared from the system's share action is trashed the
 * set delay after the user leaves the app it went to, as the accessibility service follows the
 * share (the system's click and window events), and not when the screen went off before the app
 * was reached; the settings screen shows what was cleaned and
 * saves its options.
 * Rules: only the two screenshot folders count.
 */
package com.qualario.essentials.backup

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.provider.MediaStore
import android.view.accessibility.AccessibilityEvent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.lifecycle.ViewModelProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.qualario.essentials.FeatureSettingsActivity
import com.qualario.essentials.R
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.services.tiles.ScreenOffAccessibilityService
import com.qualario.essentials.utils.ScreenshotCleaner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.media.MediaStoreStandIn
import java.util.concurrent.TimeUnit

/**
 * Each test runs in Robolectric with the media provider, WorkManager, notifications and toasts
 * shadowed inside the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class ScreenshotCleanupTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val settings = SettingsRepository(app)
    /**
     * The shadow NotificationManager keeps every posted notification, so the tests can read a
     * notification's title and actions back by tag and id.
     */
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        // With SynchronousExecutor a worker runs on the thread that makes it ready, so a deletion
        // whose delay is marked met has finished when setInitialDelayMet returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Granted so the app can post its clean-up notification on releases where
        // POST_NOTIFICATIONS is a runtime permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // AndroidViewModelFactory keeps the first Application it was given, an earlier test's
        // here; the view models of this test are to read this test's settings
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    /**
     * Each round checks the condition, fails with the given text once 5,000 ms have passed, then
     * idles the main looper and sleeps 10 ms, so work posted from other threads gets to run.
     */
    private fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Notifications are found by the tag screenshot_cleanup and the media id narrowed to Int, so
     * each screenshot has its own notification and each update replaces the last one.
     */
    private fun notification(id: Long): Notification? = notifications.getNotification("screenshot_cleanup", id.toInt())

    /**
     * Picks the one action whose title is the given string, failing if there is none or more than
     * one, and sends its PendingIntent as a tap on the button would.
     */
    private fun tap(id: Long, label: Int) =
        notification(id)!!.actions.single { it.title == app.getString(label) }.actionIntent.send()

    /**
     * Returns every work entry tagged TAG_AUTO_CLEAN, cancelled ones included.
     */
    private fun autoCleanWork() = WorkManager.getInstance(app).getWorkInfosByTag(ScreenshotCleaner.TAG_AUTO_CLEAN).get()

    @Test
    fun aNewScreenshotIsOfferedForCleanUpAndTheNotificationsButtonsWork() {
        settings.putBoolean(SettingsRepository.KEY_SCREENSHOT_AUTO_CLEAN_ENABLED, true)
        settings.putInt(SettingsRepository.KEY_SCREENSHOT_AUTO_CLEAN_DAYS, 7)
        // addImage returns the new row's id; the 2,000 is the size later counted in
        // KEY_SCREENSHOTS_CLEANED_BYTES.
        val id = MediaStoreStandIn.addImage(app, "Pictures/Screenshots/", 2_000)

        // Nothing here calls the app: it notices the new screenshot by itself, so the test only
        // waits for the notification.
        waitUntil("the clean-up notification") { notification(id) != null }
        val scheduled = autoCleanWork().single()
        assertEquals(WorkInfo.State.ENQUEUED, scheduled.state)
        // Seven days is 604,800,000 ms of initial delay.
        assertEquals(TimeUnit.DAYS.toMillis(7), scheduled.initialDelayMillis)

        tap(id, R.string.screenshot_action_trash_now)
        waitUntil("the trash") { MediaStoreStandIn.isTrashed(app, id) }
        // Same tag and id, so the prompt has been replaced by the moved-to-trash notice.
        waitUntil("the result") { notification(id)?.extras?.getString(Notification.EXTRA_TITLE) == app.getString(R.string.screenshot_moved_to_trash) }
        assertEquals(1, settings.getInt(SettingsRepository.KEY_SCREENSHOTS_CLEANED_COUNT))
        // Equals the 2,000 bytes given to addImage, with a count of 1.
        assertEquals(2_000L, settings.getLong(SettingsRepository.KEY_SCREENSHOTS_CLEANED_BYTES))

        // Undo is an action of the moved-to-trash notice shown just before.
        tap(id, R.string.screenshot_action_undo)
        waitUntil("the restore") { !MediaStoreStandIn.isTrashed(app, id) }
        // Two actions again means the clean-up prompt is back in place of the notice.
        waitUntil("the new prompt") { notification(id)?.actions?.size == 2 }
        // Undo takes the bytes back out of the total: 2,000 back to 0.
        assertEquals(0L, settings.getLong(SettingsRepository.KEY_SCREENSHOTS_CLEANED_BYTES))
        // After the undo the latest tagged deletion is queued again.
        assertEquals(WorkInfo.State.ENQUEUED, autoCleanWork().last().state)

        tap(id, R.string.screenshot_action_keep)
        waitUntil("the kept notice") { notification(id)?.extras?.getString(Notification.EXTRA_TITLE) == app.getString(R.string.screenshot_kept) }
        // After Keep every tagged deletion is cancelled, so none is left to trash the screenshot
        // later.
        assertTrue(autoCleanWork().all { it.state == WorkInfo.State.CANCELLED })
        assertFalse(MediaStoreStandIn.isTrashed(app, id))
    }

    @Test
    fun theScheduledDeletionTrashesTheScreenshotButKeepsAStarredOne() {
        val plain = MediaStoreStandIn.addImage(app, "DCIM/Screenshots/", 500)
        // Same folder and size as the plain one; only the favorite flag differs.
        val starred = MediaStoreStandIn.addImage(app, "DCIM/Screenshots/", 500, favorite = true)
        ScreenshotCleaner.schedule(app, plain, 60, ScreenshotCleaner.TAG_AUTO_CLEAN)
        ScreenshotCleaner.schedule(app, starred, 60, ScreenshotCleaner.TAG_AUTO_CLEAN)
        // The test driver exists only when WorkManager was set up through
        // WorkManagerTestInitHelper, as in setUp.
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        // Marking the delay met runs each deletion at once on the synchronous executor, so the
        // checks below see the result.
        autoCleanWork().forEach { driver.setInitialDelayMet(it.id) }

        assertTrue(MediaStoreStandIn.isTrashed(app, plain))
        // The deletion ran for the starred screenshot too, yet left it out of the trash.
        assertFalse(MediaStoreStandIn.isTrashed(app, starred))
    }

    /** The accessibility service as the system connects it, with the app in front fed to it. */
    private fun accessibilityService() =
        Robolectric.buildService(ScreenOffAccessibilityService::class.java).create().apply { get().onServiceConnected() }

    /**
     * A TYPE_WINDOW_STATE_CHANGED event carrying the package name of the app whose window came to
     * the front.
     */
    private fun ScreenOffAccessibilityService.inFront(pkg: String) = onAccessibilityEvent(
        AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg }
    )

    /** The screenshot's share action tapped in the system UI. */
    private fun ScreenOffAccessibilityService.shareTapped() =
        onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED).apply {
            // System UI's package together with the Share screenshot description make up the tap
            // the service follows.
            packageName = "com.android.systemui"
            contentDescription = "Share screenshot"
        })

    @Test
    fun aScreenshotSharedFromTheSystemIsTrashedTheSetDelayAfterLeavingTheTargetApp() {
        settings.putBoolean(SettingsRepository.KEY_SCREENSHOT_SHARE_CLEANUP_ENABLED, true)
        // The delay is taken in minutes: 5 becomes 300,000 ms of initial delay below.
        settings.putInt(SettingsRepository.KEY_SCREENSHOT_SHARE_CLEANUP_DELAY, 5)
        val id = MediaStoreStandIn.addImage(app, "Pictures/Screenshots/", 800)
        // The controller is kept so the service can be destroyed at the end of the test.
        val controller = accessibilityService()
        val service = controller.get()

        // share from the gallery, the share sheet, the chat app picked there, then back home
        service.inFront("com.example.gallery")
        service.shareTapped()
        service.inFront("com.android.intentresolver")
        service.inFront("com.example.chat")
        // Nothing is scheduled while the chat app, the share target, is still in front.
        assertTrue(sharedWork().isEmpty())
        // Leaving the target app for the launcher is what schedules the deletion.
        service.inFront("com.example.launcher")

        waitUntil("the toast") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.screenshot_share_cleanup_scheduled) }
        val scheduled = sharedWork().single()
        assertEquals(TimeUnit.MINUTES.toMillis(5), scheduled.initialDelayMillis)
        assertFalse(MediaStoreStandIn.isTrashed(app, id))
        // Marking the delay met runs the deletion now instead of five minutes later.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(scheduled.id)
        assertTrue(MediaStoreStandIn.isTrashed(app, id))
        // Runs the service's onDestroy, as when the system disconnects it.
        controller.destroy()
    }

    @Test
    fun aShareThatTheScreenTurningOffInterruptsBeforeTheTargetAppCleansNothing() {
        settings.putBoolean(SettingsRepository.KEY_SCREENSHOT_SHARE_CLEANUP_ENABLED, true)
        settings.putInt(SettingsRepository.KEY_SCREENSHOT_SHARE_CLEANUP_DELAY, 5)
        MediaStoreStandIn.addImage(app, "Pictures/Screenshots/", 800)
        val controller = accessibilityService()
        val service = controller.get()

        service.inFront("com.example.gallery")
        service.shareTapped()
        service.inFront("com.android.intentresolver")
        // The screen goes off while the share sheet is in front, before any target app is reached.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        // Idles the main looper so the screen-off broadcast is delivered before the next window
        // events.
        shadowOf(Looper.getMainLooper()).idle()
        // The same chat then launcher events that schedule a deletion in the previous test.
        service.inFront("com.example.chat")
        service.inFront("com.example.launcher")
        // the clean-up would look the screenshot up off the main thread: give it time to show
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
            assertTrue(sharedWork().isEmpty())
        }
        controller.destroy()
    }

    /**
     * Every work entry tagged TAG_SHARED, the deletions scheduled after a share.
     */
    private fun sharedWork() = WorkManager.getInstance(app).getWorkInfosByTag(ScreenshotCleaner.TAG_SHARED).get()

    @Test
    fun onlyImagesInTheScreenshotFoldersCount() {
        // Seconds since the epoch, the unit of addedSeconds and of the lookup bounds.
        val now = System.currentTimeMillis() / 1000
        MediaStoreStandIn.addImage(app, "Pictures/", 10, addedSeconds = now)
        // A folder below Screenshots also misses, so a path that only starts with a screenshot
        // folder is not enough.
        MediaStoreStandIn.addImage(app, "Pictures/Screenshots/Old/", 10, addedSeconds = now)
        // Both images fall inside the window of now minus 5 to now plus 5 seconds, yet neither is
        // found.
        assertNull(ScreenshotCleaner.findScreenshotAddedBetween(app, now - 5, now + 5))
        val shot = MediaStoreStandIn.addImage(app, "Pictures/Screenshots/", 10, addedSeconds = now)
        assertEquals(shot, ScreenshotCleaner.findScreenshotAddedBetween(app, now - 5, now + 5))
        // From 0 to now, only the one screenshot counts; the two other images added at the same
        // time do not.
        assertEquals(listOf(shot), ScreenshotCleaner.screenshotIdsAddedSince(app, 0, now))
    }

    @Test
    fun theSettingsScreenShowsWhatWasCleanedAndSavesItsOptions() {
        // Two records of 1,000 bytes each, so the screen should show a cleaned count of 2.
        settings.recordScreenshotCleaned(1_000)
        settings.recordScreenshotCleaned(1_000)
        // the permissions the options need: the accessibility service and all-files access
        android.provider.Settings.Secure.putString(
            app.contentResolver, android.provider.Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "${app.packageName}/${app.packageName}.services.tiles.ScreenOffAccessibilityService"
        )
        // Allows MANAGE_EXTERNAL_STORAGE for this uid and package through AppOps, the all-files
        // access named above.
        shadowOf(app.getSystemService(android.app.AppOpsManager::class.java))
            .setMode(android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, android.os.Process.myUid(), app.packageName, android.app.AppOpsManager.MODE_ALLOWED)
        ActivityScenario.launch<FeatureSettingsActivity>(
            Intent(app, FeatureSettingsActivity::class.java).putExtra("feature", "Screenshots")
        ).use {
            // Waits for any node showing 2, the cleaned count.
            compose.waitUntil(5_000) { compose.onAllNodes(hasText("2")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText(app.getString(R.string.screenshot_auto_clean_title)).performClick()
            compose.waitUntil(5_000) { settings.isScreenshotAutoCleanEnabled() }
            // The option label is the screenshot_days plural for 30, formatted with 30.
            compose.onNodeWithText(app.resources.getQuantityString(R.plurals.screenshot_days, 30, 30)).performClick()
            compose.waitUntil(5_000) { settings.getScreenshotAutoCleanDays() == 30 }
        }
    }
}
