package com.qualario.essentials.ui.activities

import androidx.compose.runtime.MutableState
import com.qualario.essentials.domain.model.PixelSearchResultItem
import com.qualario.essentials.utils.FileSearchUtil

/**
 * Copies only the mediaItems list from a file search result into the media result state. No other
 * part of that result is used here.
 */
internal fun updateMediaResults(
    mediaSearchResults: FileSearchUtil.FileSearchResults,
    mediaResultsState: MutableState<List<PixelSearchResultItem.FileItem>>
) {
    mediaResultsState.value = mediaSearchResults.mediaItems
}
