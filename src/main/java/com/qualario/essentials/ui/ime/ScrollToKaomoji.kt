/*
 * Shows a kaomoji page from its top: reset its grid, then animate the pager there.
 */
package com.qualario.essentials.ui.ime

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal suspend fun scrollToKaomoji(
    gridStates: SnapshotStateMap<Int, LazyGridState>,
    index: Int,
    pagerState: PagerState,
) {
    // Pages without stored grid state skip the reset.
    gridStates[index]?.scrollToItem(index = 0)
    pagerState.animateScrollToPage(index)
}
