/*
 * One hit of the search-results screen (PixelSearchResultsActivity), by kind: an installed app, a
 * contact, a media or other file, a page of the system settings, a feature or setting of this app,
 * and a launcher shortcut of another app. Each carries what the screen needs to show it and to
 * open it.
 */
package com.qualario.essentials.domain.model

import android.net.Uri

sealed class PixelSearchResultItem {
    /** The text the screen shows and the search matched. */
    abstract val title: String

    /** An installed app; [isFrozen] when it is disabled or suspended by app freezing. */
    data class AppItem(val packageName: String, override val title: String, val isFrozen: Boolean) : PixelSearchResultItem()

    /** A contact; [uri] is its lookup URI, which the contacts app opens. */
    data class ContactItem(val uri: Uri, override val title: String) : PixelSearchResultItem()

    /** A file: a MediaStore item (media) or a file in shared storage (files). */
    data class FileItem(val uri: Uri, override val title: String, val mimeType: String?) : PixelSearchResultItem()

    /** A page of the system settings, opened with the intent [action]. */
    data class SystemSettingItem(val titleRes: Int, override val title: String, val action: String) : PixelSearchResultItem()

    /** A feature of this app, or one of its settings, as the feature search found it. */
    data class SettingItem(val result: SearchResult, override val title: String) : PixelSearchResultItem()

    /** A launcher shortcut that another app publishes. */
    data class ShortcutItem(val packageName: String, val id: String, override val title: String) : PixelSearchResultItem()
}
