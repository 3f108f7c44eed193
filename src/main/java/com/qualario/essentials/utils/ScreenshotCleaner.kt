/*
 * Finds images in the two screenshot folders through MediaStore, moves single screenshots into and
 * out of the system trash by setting the IS_TRASHED column, and schedules delayed trashing with
 * WorkManager. The lookup functions return MediaStore ids, and those ids feed trash, trashSized,
 * restore and schedule. Scheduled work gets a unique name built from the id and tag, so scheduling
 * the same pair again replaces the pending work, and cancel can remove it under either tag.
 * trashSized adds the freed bytes to SettingsRepository, and restore records bytes only when the
 * caller passes a positive size, normally the value trashSized returned.
 */
package com.qualario.essentials.utils

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore

import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.services.ScreenshotTrashWorker

import java.util.concurrent.TimeUnit

object ScreenshotCleaner {

    /**
     * Work scheduled under this tag gets keep_starred set to false, so starred screenshots are
     * trashed too; every other tag keeps starred ones.
     */
    const val TAG_SHARED = "screenshot_cleanup_shared"
    const val TAG_AUTO_CLEAN = "screenshot_cleanup_auto"

    /**
     * Every query and every per-item uri is built on the external images collection.
     */
    private val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

    /** Relative paths where screenshots are saved. */
    private val SCREENSHOT_PATHS = arrayOf(
        "${Environment.DIRECTORY_PICTURES}/${Environment.DIRECTORY_SCREENSHOTS}/",
        "${Environment.DIRECTORY_DCIM}/${Environment.DIRECTORY_SCREENSHOTS}/"
    )

    /** Finds a screenshot whose date_added falls in [fromSeconds..toSeconds], most recent. */
    fun findScreenshotAddedBetween(context: Context, fromSeconds: Long, toSeconds: Long): Long? {
        // The two placeholders in IN (?, ?) pair with the two SCREENSHOT_PATHS entries, so adding
        // a path also needs another placeholder. BETWEEN includes both ends: from 100 to 105
        // matches items added at 100 and at 105.
        val selection = "${MediaStore.Images.Media.RELATIVE_PATH} IN (?, ?) AND " +
                "${MediaStore.Images.Media.DATE_ADDED} BETWEEN ? AND ?"
        // The spread puts the two paths first and then the bounds, matching the order of the
        // placeholders.
        val args = arrayOf(*SCREENSHOT_PATHS, fromSeconds.toString(), toSeconds.toString())
        val cursor = context.contentResolver.query(
            collection,
            arrayOf(MediaStore.Images.Media._ID),
            selection,
            args,
            "${MediaStore.Images.Media.DATE_ADDED} DESC"
        )
        // Descending date order makes the first row the newest match. Both an empty result and a
        // null cursor give null.
        return cursor?.use { if (it.moveToFirst()) it.getLong(0) else null }
    }

    /** All screenshot ids newer than [lastSeenId] added on or after [sinceSeconds], oldest first. */
    fun screenshotIdsAddedSince(context: Context, lastSeenId: Long, sinceSeconds: Long): List<Long> {
        // Both conditions must hold: with lastSeenId 40 and sinceSeconds 1000, id 41 added at 999
        // is left out.
        val selection = "${MediaStore.Images.Media.RELATIVE_PATH} IN (?, ?) AND " +
                "${MediaStore.Images.Media._ID} > ? AND ${MediaStore.Images.Media.DATE_ADDED} >= ?"
        val args = arrayOf(*SCREENSHOT_PATHS, lastSeenId.toString(), sinceSeconds.toString())
        val cursor = context.contentResolver.query(
            collection,
            arrayOf(MediaStore.Images.Media._ID),
            selection,
            args,
            "${MediaStore.Images.Media._ID} ASC"
        )
        // Ascending id order makes the last element the highest id. A null cursor gives an empty
        // list.
        return cursor?.use { c ->
            buildList { while (c.moveToNext()) add(c.getLong(0)) }
        } ?: emptyList()
    }

    /** Most recently indexed screenshot id, or 0 when there is none. */
    fun latestScreenshotId(context: Context): Long {
        val cursor = context.contentResolver.query(
            collection,
            arrayOf(MediaStore.Images.Media._ID),
            "${MediaStore.Images.Media.RELATIVE_PATH} IN (?, ?)",
            arrayOf(*SCREENSHOT_PATHS),
            "${MediaStore.Images.Media._ID} DESC"
        )
        // 0 stands for both "no rows" and "null cursor"; as a lastSeenId it lets
        // screenshotIdsAddedSince match every positive id.
        return cursor?.use { if (it.moveToFirst()) it.getLong(0) else 0L } ?: 0L
    }

    /** Moves the screenshot to the system trash. Returns true if it was trashed. */
    fun trash(context: Context, mediaId: Long, keepStarred: Boolean = true): Boolean =
        trashSized(context, mediaId, keepStarred) != null

    /**
     * Trashes the screenshot and returns its size in bytes when it was trashed, otherwise null
     * (unsupported, not found, or starred while [keepStarred] is set). Also records the size as
     * cleaned space.
     */
    fun trashSized(context: Context, mediaId: Long, keepStarred: Boolean = true): Long? {
        // IS_TRASHED needs API 30, so older devices always get null here and false from trash.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        val cr = context.contentResolver
        val uri = ContentUris.withAppendedId(collection, mediaId)
        // One query reads the size and the favorite flag together. A missing row, a favorite while
        // keepStarred is set, or a null cursor all end the function with null.
        val size = cr.query(uri, arrayOf(MediaStore.Images.Media.SIZE, MediaStore.Images.Media.IS_FAVORITE), null, null, null)
            ?.use { c ->
                if (c.moveToFirst() && !(keepStarred && c.getInt(1) == 1)) c.getLong(0) else null
            }
            ?: return null
        // Any exception thrown by update counts as not trashed, the same as an update that changes
        // zero rows.
        val trashed = runCatching {
            cr.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_TRASHED, 1) }, null) > 0
        }.getOrDefault(false)
        if (!trashed) return null
        // Space is recorded only after the row really changed, so failures never inflate the
        // stats.
        SettingsRepository(context).recordScreenshotCleaned(size)
        return size
    }

    /**
     * Undoes a trash operation by clearing IS_TRASHED, then (on success) records [bytes] as
     * restored.
     */
    fun restore(context: Context, mediaId: Long, bytes: Long): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false
        val uri = ContentUris.withAppendedId(collection, mediaId)
        // Trashed items are skipped by MediaStore by default; MATCH_INCLUDE lets the update reach
        // the trashed row.
        val args = Bundle().apply { putInt(MediaStore.QUERY_ARG_MATCH_TRASHED, MediaStore.MATCH_INCLUDE) }
        val restored = runCatching {
            context.contentResolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_TRASHED, 0) }, args) > 0
        }.getOrDefault(false)
        // A size of zero or less skips the stats but still reports the restore result.
        if (restored && bytes > 0) {
            SettingsRepository(context).recordScreenshotRestored(bytes)
        }
        return restored
    }

    /**
     * Uses the REPLACE policy under a name unique to the id and tag, so rescheduling restarts the
     * delay. The same id under the other tag is separate work. The id and the starred rule travel
     * as input data under the keys media_id and keep_starred.
     */
    fun schedule(context: Context, mediaId: Long, delayMinutes: Long, tag: String) {
        val keepStarred = tag != TAG_SHARED
        val work = OneTimeWorkRequest.Builder(ScreenshotTrashWorker::class.java)
            .setInitialDelay(delayMinutes, TimeUnit.MINUTES)
            .setInputData(Data.Builder().putLong("media_id", mediaId).putBoolean("keep_starred", keepStarred).build())
            .addTag(tag)
            .build()

        WorkManager.getInstance(context).enqueueUniqueWork(
            workName(mediaId, tag),
            ExistingWorkPolicy.REPLACE,
            work
        )
    }

    fun cancel(context: Context, mediaId: Long) {
        val wm = WorkManager.getInstance(context)
        // Both tags are cancelled, so callers need not know which one the screenshot was scheduled
        // under.
        wm.cancelUniqueWork(workName(mediaId, TAG_SHARED))
        wm.cancelUniqueWork(workName(mediaId, TAG_AUTO_CLEAN))
    }

    fun cancelAll(context: Context, tag: String) {
        WorkManager.getInstance(context).cancelAllWorkByTag(tag)
    }

    /**
     * For example, id 42 with TAG_AUTO_CLEAN gives "screenshot_trash_screenshot_cleanup_auto_42".
     */
    private fun workName(mediaId: Long, tag: String) = "screenshot_trash_${tag}_$mediaId"
}
