/*
 * Saves the settings export as timestamped JSON backups and lists them back, with the mode and
 * target folder kept in SettingsRepository. setMode stores the mode and then calls schedule, which
 * enqueues one unique periodic AutoBackupWorker job for daily or weekly modes and cancels it
 * otherwise. The worker and backupBeforeUpdate both end in runBackup. Writing and listing pick
 * storage the same way: a stored SAF tree URI wins, otherwise Downloads/essentials-backups,
 * reached through MediaStore on API 29 and up or through direct File access below it. Backups are
 * recognised by a shared name prefix, which the writers add and the listers filter on.
 */
package com.qualario.essentials.utils

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore

import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import com.qualario.essentials.data.repository.SettingsRepository

import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Backs up Essentials settings to a JSON file on a schedule (daily/weekly) and/or
 * before an app update, to a user-chosen folder (SAF tree) or a
 * Download/essentials-backups folder when none is configured.
 */
object AutoBackupManager {

    /**
     * These are stored setting keys; the folder value is a URI string, or an empty string once
     * cleared.
     */
    const val KEY_MODE = "auto_backup_mode"
    const val KEY_FOLDER = "auto_backup_folder_uri"

    const val MODE_NEVER = "never"
    const val MODE_DAILY = "daily"
    const val MODE_WEEKLY = "weekly"
    /**
     * Only daily and weekly lead to scheduled work. Updating relies on backupBeforeUpdate being
     * called, and never also makes canListBackups return false.
     */
    const val MODE_UPDATING = "updating"

    const val DEFAULT_FOLDER = "essentials-backups"
    private const val BACKUP_PREFIX = "essentials-config-"
    private const val WORK_NAME = "auto_backup_work"

    /**
     * Falls back to never both when the key is missing and when the repository returns null, so
     * callers always get a non-null mode.
     */
    fun getMode(context: Context): String =
        SettingsRepository(context).getString(KEY_MODE, MODE_NEVER) ?: MODE_NEVER

    /**
     * Persists first and then reschedules, because schedule reads the mode back from settings
     * rather than taking it as a parameter.
     */
    fun setMode(context: Context, mode: String) {
        SettingsRepository(context).putString(KEY_MODE, mode)
        schedule(context)
    }

    /**
     * Blank values map to null, which pairs with setFolder storing an empty string for a cleared
     * folder; a null result sends reads and writes to the Downloads fallback.
     */
    fun getFolder(context: Context): Uri? =
        SettingsRepository(context).getString(KEY_FOLDER, null)?.takeIf { it.isNotBlank() }?.toUri()

    fun setFolder(context: Context, uri: Uri?) {
        SettingsRepository(context).putString(KEY_FOLDER, uri?.toString() ?: "")
    }

    /** True when the default Downloads folder needs WRITE_EXTERNAL_STORAGE (API < 29). */
    fun needsLegacyStoragePermission(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

    /**
     * (Re)schedules the periodic backup work based on the mode; cancels it for
     * never/updating modes.
     */
    fun schedule(context: Context) {
        // The period comes from the stored mode: daily gives 1 and weekly gives 7. Any other mode
        // cancels the unique work and returns without enqueuing.
        val days = when (getMode(context)) {
            MODE_DAILY -> 1L
            MODE_WEEKLY -> 7L
            else -> {
                WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
                return
            }
        }
        val request = PeriodicWorkRequestBuilder<AutoBackupWorker>(days, TimeUnit.DAYS).build()
        // UPDATE keeps a single job under WORK_NAME and applies the new period to it, so switching
        // from daily to weekly does not leave two jobs running.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            WORK_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
    }

    /**
     * modified is in milliseconds for every source, so entries from any lister sort on one scale.
     */
    data class BackupEntry(val uri: Uri, val name: String, val modified: Long)

    /** Whether backups can be listed: a mode other than never and, below API 29, the storage permission. */
    fun canListBackups(context: Context): Boolean {
        if (getMode(context) == MODE_NEVER) return false
        if (!needsLegacyStoragePermission()) return true
        /**
         * Below API 29 this permission gates listing even when a SAF folder is set, since the
         * check does not look at the folder.
         */
        return ContextCompat.checkSelfPermission(
            context,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Most-recent-first list of existing auto backups. Lists the chosen SAF folder
     * if set, otherwise the default Downloads/essentials-backups folder.
     */
    fun listBackups(context: Context, limit: Int = 10): List<BackupEntry> {
        return try {
            // listTree returns a list, never null, so once a folder is stored the Downloads
            // sources are not consulted, even if the tree holds no backups.
            val entries = getFolder(context)?.let { listTree(context, it) }
                ?: if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) listDownloads(context)
                else listLegacy()
            // Sorting before take keeps the newest: with 12 backups and the default limit of 10,
            // the two oldest are dropped.
            entries.sortedByDescending { it.modified }.take(limit)
        } catch (e: Exception) {
            // Any failure, such as a URI the app can no longer access, yields an empty list
            // instead of propagating.
            e.printStackTrace()
            emptyList()
        }
    }

    private fun listTree(context: Context, tree: Uri): List<BackupEntry> {
        // Children are queried from the tree's root document, so only files directly inside the
        // chosen folder are seen, not those in subfolders.
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(
            tree,
            DocumentsContract.getTreeDocumentId(tree)
        )
        val out = mutableListOf<BackupEntry>()
        context.contentResolver.query(
            children,
            arrayOf(
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_LAST_MODIFIED
            ),
            null, null, null
        )?.use { c ->
            while (c.moveToNext()) {
                // Column indices follow the projection order: 0 is the id, 1 the display name, 2
                // the last-modified time. Rows without a name are skipped.
                val name = c.getString(1) ?: continue
                if (!name.startsWith(BACKUP_PREFIX)) continue
                out.add(
                    BackupEntry(
                        uri = DocumentsContract.buildDocumentUriUsingTree(tree, c.getString(0)),
                        name = name,
                        modified = c.getLong(2)
                    )
                )
            }
        }
        return out
    }

    private fun listDownloads(context: Context): List<BackupEntry> {
        val out = mutableListOf<BackupEntry>()
        val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        // The trailing % on RELATIVE_PATH also matches anything below essentials-backups, and the
        // name filter mirrors the prefix check in the other listers.
        context.contentResolver.query(
            collection,
            arrayOf(
                MediaStore.Downloads._ID,
                MediaStore.Downloads.DISPLAY_NAME,
                MediaStore.Downloads.DATE_MODIFIED
            ),
            "${MediaStore.Downloads.RELATIVE_PATH} LIKE ? AND ${MediaStore.Downloads.DISPLAY_NAME} LIKE ?",
            arrayOf(Environment.DIRECTORY_DOWNLOADS + "/$DEFAULT_FOLDER%", "$BACKUP_PREFIX%"),
            null
        )?.use { c ->
            while (c.moveToNext()) {
                // The seconds are converted to milliseconds to match the SAF and File timestamps;
                // for example, 90 seconds becomes 90000.
                out.add(
                    BackupEntry(
                        uri = ContentUris.withAppendedId(collection, c.getLong(0)),
                        name = c.getString(1),
                        // DATE_MODIFIED is in seconds.
                        modified = c.getLong(2) * 1000L
                    )
                )
            }
        }
        return out
    }

    private fun listLegacy(): List<BackupEntry> {
        val dir = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            DEFAULT_FOLDER
        )
        // listFiles returns null when the folder does not exist or cannot be read, which becomes
        // an empty list.
        return dir.listFiles { f -> f.name.startsWith(BACKUP_PREFIX) }
            ?.map { BackupEntry(it.toUri(), it.name, it.lastModified()) }
            ?: emptyList()
    }

    /** Backs up only if the user chose pre-update backups. Call before a version change. */
    fun backupBeforeUpdate(context: Context) {
        // In any other mode this does nothing, so it can be called on every version change.
        if (getMode(context) == MODE_UPDATING) runBackup(context)
    }

    /**
     * Writes the current settings export to a timestamped JSON file in the configured
     * folder (or the Downloads fallback). Returns true on success.
     */
    fun runBackup(context: Context): Boolean {
        return try {
            // The export is buffered in memory first, so a failing export throws before any file
            // is created, and the catch returns false.
            val out = ByteArrayOutputStream()
            SettingsRepository(context).exportConfigs(out)
            val bytes = out.toByteArray()
            // Locale.US keeps the digits ASCII whatever the device locale. The yyyyMMdd-HHmmss
            // stamp makes names sort in time order at one-second resolution.
            val name = "$BACKUP_PREFIX${SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())}.json"

            // Uses the same choice as listBackups, so a backup lands where the list will look.
            val folder = getFolder(context)
            if (folder != null) {
                writeToTree(context, folder, name, bytes)
            } else {
                writeToDownloads(context, name, bytes)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    private fun writeToTree(context: Context, tree: Uri, name: String, bytes: ByteArray): Boolean {
        // The new file's parent is the tree's own root document, which is the folder the user
        // picked.
        val parent = DocumentsContract.buildDocumentUriUsingTree(
            tree,
            DocumentsContract.getTreeDocumentId(tree)
        )
        // createDocument returns null when the provider refuses; that result and a null stream
        // both become false.
        val file = DocumentsContract.createDocument(
            context.contentResolver,
            parent,
            "application/json",
            name
        ) ?: return false
        context.contentResolver.openOutputStream(file)?.use { it.write(bytes) } ?: return false
        return true
    }

    private fun writeToDownloads(context: Context, name: String, bytes: ByteArray): Boolean {
        // On API 29 and up, MediaStore creates the essentials-backups subfolder from
        // RELATIVE_PATH, so no storage permission is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, name)
                put(MediaStore.Downloads.MIME_TYPE, "application/json")
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/$DEFAULT_FOLDER")
            }
            val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                ?: return false
            context.contentResolver.openOutputStream(uri)?.use { it.write(bytes) } ?: return false
            return true
        } else {
            val dir = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                DEFAULT_FOLDER
            )
            // Below API 29 the folder is created by hand, which depends on WRITE_EXTERNAL_STORAGE.
            // writeBytes errors reach the catch in runBackup.
            if (!dir.exists() && !dir.mkdirs()) return false
            File(dir, name).writeBytes(bytes)
            return true
        }
    }
}
