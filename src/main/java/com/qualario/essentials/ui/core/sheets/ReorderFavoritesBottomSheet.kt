/*
 * The favourites in the user's order, in a bottom sheet. Each row shows the feature's badge
 * (ReorderFavoriteIcon) and title, a bookmark that unpins it and a handle that drags it to a new
 * place (ReorderFavoriteRow); a drop moves the favourite in MainViewModel, which saves the order.
 */
package com.qualario.essentials.ui.core.sheets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.domain.registry.FeatureRegistry
import com.qualario.essentials.viewmodels.MainViewModel
import sh.calvin.reorderable.ReorderableItem
import sh.calvin.reorderable.rememberReorderableLazyListState

/**
 * Holds no order of its own. The list is read from viewModel.pinnedFeatureIds when it composes,
 * and each reorder step asks the view model to move one entry. The heading and rows sit inside the
 * shared bottom sheet.
 */
@Composable
fun ReorderFavoritesBottomSheet(viewModel: MainViewModel, onDismissRequest: () -> Unit) {
    val view = LocalView.current
    val hapticFeedback = LocalHapticFeedback.current
    val listState = rememberLazyListState()
    // The indices are positions in the LazyColumn. The heading is composed outside it, so index 0
    // is the first pinned feature. Dragging the third row to the top calls movePinnedFeature(2,
    // 0).
    val reorderState = rememberReorderableLazyListState(listState) { from, to ->
        viewModel.movePinnedFeature(from.index, to.index)
    }
    EssentialsBottomSheet(onDismissRequest = onDismissRequest) {
        Text(
            stringResource(R.string.favorites_reorder_title),
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp)
        )
        LazyColumn(state = listState, modifier = Modifier.fillMaxWidth()) {
            // Keys are the feature ids, which lets the reorder state follow a row while it moves.
            // LazyColumn rejects duplicate keys, so each id may appear only once.
            items(viewModel.pinnedFeatureIds.value, key = { it }) { featureId ->
                ReorderableItem(reorderState, key = featureId) {
                    val feature = FeatureRegistry.find(featureId)
                    // An id the registry doesn't know still gets a row: it is titled with the raw
                    // id, and a null feature is passed to the icon.
                    val title = feature?.let { stringResource(it.titleRes) } ?: featureId
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 24.dp, vertical = 8.dp)
                    ) {
                        ReorderFavoriteIcon(title, feature)()
                        Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                        // The row gets this item's reorder scope and the haptic feedback, so its
                        // drag handle acts on this item.
                        ReorderFavoriteRow(view, viewModel, featureId, this@ReorderableItem, hapticFeedback)()
                    }
                }
            }
        }
    }
}
