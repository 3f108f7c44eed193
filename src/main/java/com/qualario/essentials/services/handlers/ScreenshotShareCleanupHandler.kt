/*
 * Reacts to accessibility events so that a screenshot shared from SystemUI's share action is
 * cleaned up once the share flow ends. A matching click records the share time with the tracker
 * and starts a background MediaStore lookup that fills screenshotId. Later foreground-package
 * changes go to the tracker, and when it reports the share finished, the screenshot is trashed or
 * scheduled for cleanup and a toast reports the result. screenshotId is shared between the click
 * handler, the async lookup and the cleanup, so a cleanup that starts before the lookup finishes
 * searches again by share time.
 */
package com.qualario.essentials.services.handlers

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.res.Resources
import android.view.accessibility.AccessibilityEvent
import android.widget.Toast

import com.qualario.essentials.R
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.utils.ScreenshotCleaner
import com.qualario.essentials.utils.ScreenshotCleanupNotifier
import com.qualario.essentials.utils.ScreenshotShareTracker

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Watches SystemUI for a tap on the screenshot share action. Once the tracker reports that the
 * share flow has been left, the shared screenshot is trashed, or its cleanup is scheduled when a
 * delay is configured.
 */
class ScreenshotShareCleanupHandler(
    private val service: AccessibilityService,
    private val scope: CoroutineScope
) {
    /**
     * SYSTEM_UI filters click events and supplies resources, and MARKUP is the tracker's editor
     * package only when the platform config names none.
     */
    companion object {
        private const val SYSTEM_UI = "com.android.systemui"
        private const val SHARE_SHEET = "com.android.intentresolver"
        private const val MARKUP = "com.google.android.markup"

        // Window around the share tap in which the screenshot is looked up in MediaStore.
        private const val SCREENSHOT_LOOKBACK_SECONDS = 120L
        /**
         * A tap at 1,700,000,000,000 ms searches items added between 1,699,999,880 and
         * 1,700,000,005 seconds.
         */
        private const val SCREENSHOT_LOOKAHEAD_SECONDS = 5L

        /**
         * Used only when the configured delay is zero or less.
         */
        private const val TRASH_DELAY_MS = 60_000L
    }

    /**
     * Lazy, so the platform resource lookup runs on the first click or foreground change rather
     * than at construction.
     */
    private val tracker by lazy {
        ScreenshotShareTracker(SHARE_SHEET, systemImageEditorPackage() ?: MARKUP)
    }

    private val settings = SettingsRepository(service)
    /**
     * Falls back to the English label when SystemUI has no such string or reading it throws, and
     * prefix matching lets longer descriptions still match.
     */
    private val shareDescription by lazy {
        systemUiString("screenshot_share_description") ?: "Share screenshot"
    }

    // MediaStore ID of the screenshot found after the share tap, resolved asynchronously.
    private var screenshotId: Long? = null

    fun onViewClicked(event: AccessibilityEvent, foregroundPackage: String?) {
        if (!settings.isScreenshotShareCleanupEnabled) return
        if (event.packageName != SYSTEM_UI) return
        val description = event.contentDescription ?: return
        if (!description.startsWith(shareDescription)) return

        val now = System.currentTimeMillis()
        tracker.onShareTapped(now, foregroundPackage)
        // Cleared before the new lookup so an ID from an earlier share is never trashed for this
        // one.
        screenshotId = null
        scope.launch(Dispatchers.IO) {
            screenshotId = findScreenshot(now)
        }
    }

    fun onForegroundPackage(packageName: String?) {
        if (packageName == null) return
        // Captured before the tracker handles the change, so any fallback lookup uses the share
        // time in effect when the share ended.
        val sharedAt = tracker.sharedAt
        if (tracker.onForegroundPackage(packageName, System.currentTimeMillis())) {
            // Passes screenshotId as it is now, which is null while the lookup is still running.
            trashScreenshot(screenshotId, sharedAt)
        }
    }

    fun onScreenOff() {
        tracker.onScreenOff()
    }

    private fun trashScreenshot(screenshotId: Long?, sharedAt: Long) {
        scope.launch {
            // The delay is read when the share ends, not when it was tapped.
            val delayMinutes = settings.screenshotShareCleanupDelayMinutes

            // Immediate deletion waits a fixed grace period first.
            if (delayMinutes <= 0) {
                delay(TRASH_DELAY_MS)
            }

            // Resolve the MediaStore ID and clean it up on the IO dispatcher.
            val messageResult = withContext(Dispatchers.IO) {
                // When no screenshot is found, the result is null and no toast is shown.
                val id = screenshotId ?: findScreenshot(sharedAt) ?: return@withContext null
                ScreenshotCleanupNotifier.dismiss(service, id)
                if (delayMinutes > 0) {
                    ScreenshotCleaner.schedule(service, id, delayMinutes, "screenshot_cleanup_shared")
                    R.string.screenshot_share_cleanup_scheduled
                } else {
                    // Any cleanup already scheduled for this ID is cancelled before it is trashed
                    // right away.
                    ScreenshotCleaner.cancel(service, id)
                    if (ScreenshotCleaner.trash(service, id, false)) R.string.screenshot_share_cleanup_trashed else null
                }
            }

            if (messageResult != null) {
                Toast.makeText(service, messageResult, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** Finds a screenshot added to MediaStore within a window around a share tap. */
    private fun findScreenshot(sharedAt: Long): Long? {
        // MediaStore's date-added values are in seconds, so the millisecond timestamp is converted
        // first.
        val sharedAtSeconds = sharedAt / 1000
        return ScreenshotCleaner.findScreenshotAddedBetween(
            service,
            sharedAtSeconds - SCREENSHOT_LOOKBACK_SECONDS,
            sharedAtSeconds + SCREENSHOT_LOOKAHEAD_SECONDS
        )
    }

    /**
     * Yields null when the string is missing, because getIdentifier returns 0, or when the package
     * lookup throws.
     */
    private fun systemUiString(name: String): String? = runCatching {
        val res = service.packageManager.getResourcesForApplication(SYSTEM_UI)
        val id = res.getIdentifier(name, "string", SYSTEM_UI)
        if (id != 0) res.getString(id) else null
    }.getOrNull()

    private fun systemImageEditorPackage(): String? = runCatching {
        val system = Resources.getSystem()
        val id = system.getIdentifier("config_systemImageEditor", "string", "android")
        // The config holds a flattened component name, and only its package part is kept.
        if (id == 0) null else ComponentName.unflattenFromString(system.getString(id))?.packageName
    }.getOrNull()
}
