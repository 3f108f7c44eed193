/*
 * Feeds every change of the pager's current page offset fraction into SwipeHapticCollector, which
 * shares the enable flag and last-bucket state passed in here.
 */
package com.qualario.essentials

import android.view.View
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow

/**
 * Collects the swipe haptics
 */
internal suspend fun collectSwipeHaptics(
    pagerState: PagerState,
    view: View,
    isSwipeTabsEnabled: MutableState<Boolean>,
    lastSwipeHapticBucket: MutableIntState
) {
    // snapshotFlow emits on each change and never completes, so this suspends until cancelled.
    snapshotFlow { pagerState.currentPageOffsetFraction }
        .collect(
            SwipeHapticCollector(
                view = view,
                isSwipeTabsEnabled = isSwipeTabsEnabled,
                lastSwipeHapticBucket = lastSwipeHapticBucket
            )
        )
}
