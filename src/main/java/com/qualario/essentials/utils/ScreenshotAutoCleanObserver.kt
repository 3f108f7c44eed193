/*
 * Watches MediaStore's images while the app runs and, when auto clean is on, offers clean-up for
 * each new screenshot: its deletion is scheduled after the set number of days and the notification
 * with Keep and Trash now is posted. Only screenshots added after the observer started count, each
 * once (the highest id seen is remembered). EssentialsApp starts it.
 */
package com.qualario.essentials.utils

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.provider.MediaStore
import com.qualario.essentials.data.repository.SettingsRepository

class ScreenshotAutoCleanObserver(context: Context) {
    private val context = context.applicationContext
    private val thread = HandlerThread("screenshot-auto-clean").apply { start() }
    private val startedAtSeconds = System.currentTimeMillis() / 1000
    private var lastSeenId = 0L

    private val observer = object : ContentObserver(Handler(thread.looper)) {
        override fun onChange(selfChange: Boolean, uri: Uri?) = onImagesChanged()
    }

    fun start() {
        Handler(thread.looper).post { lastSeenId = runCatching { ScreenshotCleaner.latestScreenshotId(context) }.getOrDefault(0L) }
        context.contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer)
    }

    private fun onImagesChanged() {
        val settings = SettingsRepository(context)
        if (!settings.isScreenshotAutoCleanEnabled()) return
        val days = settings.getScreenshotAutoCleanDays()
        val ids = runCatching { ScreenshotCleaner.screenshotIdsAddedSince(context, lastSeenId, startedAtSeconds) }
            .getOrDefault(emptyList())
        ids.forEach { id ->
            ScreenshotCleaner.schedule(context, id, days * MINUTES_PER_DAY, ScreenshotCleaner.TAG_AUTO_CLEAN)
            ScreenshotCleanupNotifier.show(context, id, days)
        }
        ids.lastOrNull()?.let { lastSeenId = it }
    }

    private companion object {
        const val MINUTES_PER_DAY = 1440L
    }
}
