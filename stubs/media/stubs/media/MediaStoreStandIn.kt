/*
 * Stand-in for the system's media provider (authority "media"), which Robolectric does not have:
 * the images and downloads collections of external storage as one table of an in-memory SQLite
 * database, with a file per row for the bytes written through openOutputStream. It serves what the
 * app asks of MediaStore: query with the app's own selection and arguments (trashed rows hidden
 * unless QUERY_ARG_MATCH_TRASHED asks for them), insert (date added and modified set to now),
 * update of a row by its uri (IS_TRASHED, IS_FAVORITE) and file access. Each change notifies
 * observers of the collection. A test registers it with
 * `Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)` and
 * adds screenshots with [addImage].
 */
package stubs.media

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File

class MediaStoreStandIn : ContentProvider() {
    private lateinit var db: SQLiteDatabase
    private lateinit var dir: File

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, collection TEXT, relative_path TEXT, " +
                "_display_name TEXT, mime_type TEXT, date_added INTEGER, date_modified INTEGER, _size INTEGER DEFAULT 0, " +
                "is_favorite INTEGER DEFAULT 0, is_trashed INTEGER DEFAULT 0)"
        )
        dir = File(context!!.cacheDir, "media-stand-in").apply { mkdirs() }
        return true
    }

    /** The collection ("images" or "downloads") a uri names, and the row id when it names one. */
    private fun target(uri: Uri): Pair<String, Long?> {
        val segments = uri.pathSegments
        val id = segments.last().toLongOrNull()
        return (if (id != null) segments[segments.size - 2] else segments.last()).let { if (it == "media") "images" else it } to id
    }

    private fun where(uri: Uri, selection: String?, includeTrashed: Boolean): String {
        val (collection, id) = target(uri)
        return listOfNotNull(
            "collection = '$collection'",
            id?.let { "_id = $it" },
            "is_trashed = 0".takeUnless { includeTrashed },
            selection?.let { "($it)" }
        ).joinToString(" AND ")
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
        db.query("files", projection, where(uri, selection, false), selectionArgs, null, null, sortOrder)

    override fun query(uri: Uri, projection: Array<String>?, queryArgs: Bundle?, cancellationSignal: android.os.CancellationSignal?): Cursor =
        db.query(
            "files", projection,
            where(uri, queryArgs?.getString(android.content.ContentResolver.QUERY_ARG_SQL_SELECTION), includesTrashed(queryArgs)),
            queryArgs?.getStringArray(android.content.ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS), null, null,
            queryArgs?.getString(android.content.ContentResolver.QUERY_ARG_SQL_SORT_ORDER)
        )

    private fun includesTrashed(args: Bundle?) =
        args?.getInt(MediaStore.QUERY_ARG_MATCH_TRASHED, MediaStore.MATCH_DEFAULT) == MediaStore.MATCH_INCLUDE

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val now = System.currentTimeMillis() / 1000
        val row = ContentValues(values ?: ContentValues()).apply {
            put("collection", target(uri).first)
            if (!containsKey("date_added")) put("date_added", now)
            if (!containsKey("date_modified")) put("date_modified", now)
        }
        val id = db.insert("files", null, row)
        context!!.contentResolver.notifyChange(uri, null)
        return ContentUris.withAppendedId(uri, id)
    }

    override fun update(uri: Uri, values: ContentValues?, extras: Bundle?): Int =
        change(uri, values, extras?.getString(android.content.ContentResolver.QUERY_ARG_SQL_SELECTION),
            extras?.getStringArray(android.content.ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS), includesTrashed(extras))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        change(uri, values, selection, selectionArgs, false)

    private fun change(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?, includeTrashed: Boolean): Int =
        db.update("files", values, where(uri, selection, includeTrashed), args).also {
            if (it > 0) context!!.contentResolver.notifyChange(uri, null)
        }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        db.delete("files", where(uri, selection, true), selectionArgs)

    override fun getType(uri: Uri): String? = null

    /** The file of a row; what is written through it becomes the row's size on close. */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val id = target(uri).second ?: throw java.io.FileNotFoundException(uri.toString())
        val file = File(dir, id.toString())
        if (!file.exists()) file.createNewFile()
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode), android.os.Handler(android.os.Looper.getMainLooper())) {
            db.execSQL("UPDATE files SET _size = ? WHERE _id = ?", arrayOf(file.length(), id))
        }
    }

    companion object {
        /** Adds a screenshot of [size] bytes under [relativePath], as a phone's screenshot tool would. */
        fun addImage(context: Context, relativePath: String, size: Long, favorite: Boolean = false, addedSeconds: Long? = null): Long {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.RELATIVE_PATH, relativePath)
                put(MediaStore.Images.Media.DISPLAY_NAME, "Screenshot.png")
                put(MediaStore.Images.Media.SIZE, size)
                put(MediaStore.Images.Media.IS_FAVORITE, if (favorite) 1 else 0)
                addedSeconds?.let { put(MediaStore.Images.Media.DATE_ADDED, it) }
            }
            return ContentUris.parseId(context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!)
        }

        /** True when the image [id] is in the trash (or gone). */
        fun isTrashed(context: Context, id: Long): Boolean =
            context.contentResolver.query(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id), arrayOf("_id"), null, null, null
            )!!.use { it.count == 0 }
    }
}
