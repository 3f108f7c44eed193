/*
 * Replaces the app result state with an already filtered list, so Compose readers of that state
 * recompose.
 */
package com.qualario.essentials.ui.activities

import androidx.compose.runtime.MutableState
import com.qualario.essentials.domain.model.PixelSearchResultItem

internal fun updateAppResults(
    filteredApps: List<PixelSearchResultItem.AppItem>,
    appResultsState: MutableState<List<PixelSearchResultItem.AppItem>>
) {
     appResultsState.value = filteredApps
}
