/*
 * Acts on notification button broadcasts for one screenshot, identified by its media id, and does
 * the work on an IO coroutine. Each action calls ScreenshotCleaner to cancel, trash, restore or
 * schedule deletion, then updates the notification through ScreenshotCleanupNotifier. Trashing
 * returns a byte count that is passed into the result notification. Undo reads that count back
 * from an intent extra to decide whether a restore is needed. goAsync keeps the broadcast alive
 * until the coroutine ends.
 */
package com.qualario.essentials.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.qualario.essentials.R
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.utils.ScreenshotCleaner
import com.qualario.essentials.utils.ScreenshotCleanupNotifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Handles the Keep / Trash-now / Undo buttons on screenshot cleanup notifications.
 *
 * Undo restores a trashed screenshot and, if the "Auto clean" setting is enabled,
 * schedules a fresh deletion; otherwise the notification is dismissed.
 */
class ScreenshotCleanupActionReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION_KEEP = "com.qualario.essentials.action.KEEP_SCREENSHOT"
        const val ACTION_TRASH_NOW = "com.qualario.essentials.action.TRASH_SCREENSHOT"
        const val ACTION_UNDO = "com.qualario.essentials.action.UNDO_SCREENSHOT_ACTION"
        const val EXTRA_MEDIA_ID = "extra_media_id"
        const val EXTRA_DAYS = "extra_days"
        const val EXTRA_TRASHED_BYTES = "extra_trashed_bytes"

        private const val MINUTES_PER_DAY = 1440L
        /**
         * Marks a result where nothing was trashed. Keep passes it to showResult, so a later Undo
         * knows there is nothing to restore.
         */
        private const val NOT_TRASHED = -1L
    }

    override fun onReceive(context: Context, intent: Intent) {
        val mediaId = intent.getLongExtra(EXTRA_MEDIA_ID, -1L)
        // A missing id reads as -1, so the broadcast is dropped before goAsync is called and no
        // pending result is left unfinished.
        if (mediaId < 0) return
        // When the extra is absent this defaults to 7, which the Undo branch turns into 7 × 1440 =
        // 10080 minutes.
        val days = intent.getIntExtra(EXTRA_DAYS, 7)
        // The work outlives onReceive, so the finally block must call finish on every path,
        // including exceptions.
        val pendingResult = goAsync()

        CoroutineScope(Dispatchers.IO).launch {
            try {
                when (intent.action) {
                    ACTION_KEEP -> {
                        ScreenshotCleaner.cancel(context, mediaId)
                        ScreenshotCleanupNotifier.showResult(
                            context, mediaId, R.string.screenshot_kept, days, NOT_TRASHED
                        )
                    }

                    ACTION_TRASH_NOW -> {
                        val bytes = ScreenshotCleaner.trashSized(context, mediaId, false)
                        // A null result means trashing failed. The toast has to be shown from the
                        // main thread, not the IO dispatcher.
                        if (bytes == null) {
                            withContext(Dispatchers.Main) {
                                Toast.makeText(
                                    context,
                                    R.string.screenshot_trash_failed,
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        } else {
                            // The scheduled deletion is cancelled only after a successful trash,
                            // so a failed trash leaves the schedule in place.
                            ScreenshotCleaner.cancel(context, mediaId)
                            ScreenshotCleanupNotifier.showResult(
                                context,
                                mediaId,
                                R.string.screenshot_moved_to_trash,
                                days,
                                bytes
                            )
                        }
                    }

                    ACTION_UNDO -> {
                        val bytes = intent.getLongExtra(EXTRA_TRASHED_BYTES, NOT_TRASHED)
                        // The short-circuit skips restore for Keep results, which carry
                        // NOT_TRASHED, and treats them as already restored.
                        val restored =
                            bytes == NOT_TRASHED || ScreenshotCleaner.restore(context, mediaId, bytes)
                        // Only reschedule if auto-clean is enabled at the time of the undo.
                        if (restored && SettingsRepository(context).isScreenshotAutoCleanEnabled()) {
                            ScreenshotCleaner.schedule(
                                context,
                                mediaId,
                                days * MINUTES_PER_DAY,
                                "screenshot_cleanup_auto"
                            )
                            ScreenshotCleanupNotifier.show(context, mediaId, days)
                        } else {
                            // This runs when the restore fails or auto-clean is off, so no
                            // notification is left for a deletion that was never scheduled.
                            ScreenshotCleanupNotifier.dismiss(context, mediaId)
                        }
                    }
                }
            } finally {
                pendingResult.finish()
            }
        }
    }
}
