/*
 * Finds media and files whose names match a search query, for the search-results screen. Media
 * (images, videos, audio) come from MediaStore, which answers what the app may read; other files
 * come from a walk of shared storage, made only with all-files access (the STORAGE permission).
 * Names are matched and ordered by [rank], the rule every result list of the screen shares. The
 * calls block (content queries, disk walk), so callers run them off the main thread.
 */
package com.qualario.essentials.utils

import android.content.ContentUris
import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.qualario.essentials.domain.model.AppPermission
import com.qualario.essentials.domain.model.PixelSearchResultItem
import java.io.File

object FileSearchUtil {
    private const val MAX_RESULTS = 20
    private const val MAX_DEPTH = 6

    /** The hits of one query: media from MediaStore, and the other files of shared storage. */
    data class FileSearchResults(
        val mediaItems: List<PixelSearchResultItem.FileItem>,
        val fileItems: List<PixelSearchResultItem.FileItem>
    )

    /**
     * How well [name] matches [query], both compared without case: 0 equal, 1 starts with it, 2 a
     * word starts with it, 3 contains it; null for no match or a blank query. Lower sorts first.
     */
    fun rank(name: String, query: String): Int? {
        val needle = query.trim().lowercase()
        val hay = name.lowercase()
        return when {
            needle.isEmpty() -> null
            hay == needle -> 0
            hay.startsWith(needle) -> 1
            hay.split(' ', '-', '_', '.').any { it.startsWith(needle) } -> 2
            hay.contains(needle) -> 3
            else -> null
        }
    }

    /** Searches media when [includeMedia] and files when [includeFiles]; at most 20 of each, best first. */
    fun search(context: Context, query: String, includeMedia: Boolean, includeFiles: Boolean): FileSearchResults {
        val media = if (includeMedia) searchMedia(context, query) else emptyList()
        val files = if (includeFiles && AppPermission.STORAGE.isGranted(context)) searchFiles(context, query) else emptyList()
        return FileSearchResults(media, files)
    }

    private fun searchMedia(context: Context, query: String): List<PixelSearchResultItem.FileItem> {
        val collection = MediaStore.Files.getContentUri("external")
        val projection = arrayOf(MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.MIME_TYPE)
        val selection = "${MediaStore.Files.FileColumns.DISPLAY_NAME} LIKE ? AND ${MediaStore.Files.FileColumns.MEDIA_TYPE} IN (?, ?, ?)"
        val args = arrayOf(
            "%${query.trim()}%",
            MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString(),
            MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString(),
            MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO.toString()
        )
        val items = mutableListOf<PixelSearchResultItem.FileItem>()
        runCatching {
            context.contentResolver.query(collection, projection, selection, args, null)?.use { cursor ->
                while (cursor.moveToNext()) {
                    val name = cursor.getString(1) ?: continue
                    items += PixelSearchResultItem.FileItem(ContentUris.withAppendedId(collection, cursor.getLong(0)), name, cursor.getString(2))
                }
            }
        }
        return best(items, query)
    }

    private fun searchFiles(context: Context, query: String): List<PixelSearchResultItem.FileItem> {
        val root = Environment.getExternalStorageDirectory()
        val found = root.walkTopDown()
            .onEnter { it == root || (!it.name.startsWith(".") && it.name != "Android") }
            .maxDepth(MAX_DEPTH)
            .filter { it.isFile && rank(it.name, query) != null }
            .take(MAX_RESULTS * 5)
            .map { file -> PixelSearchResultItem.FileItem(uriOf(context, file), file.name, mimeOf(file)) }
            .toList()
        return best(found, query)
    }

    private fun best(items: List<PixelSearchResultItem.FileItem>, query: String) =
        items.filter { rank(it.title, query) != null }
            .sortedWith(compareBy({ rank(it.title, query) }, { it.title.lowercase() }))
            .take(MAX_RESULTS)

    private fun uriOf(context: Context, file: File) =
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)

    private fun mimeOf(file: File): String? =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())
}
