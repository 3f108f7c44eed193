/*
 * Handles a predictive back gesture for the pager: events snap the progress value while they
 * arrive; on completion the pager returns to its initial page, and on cancellation the progress
 * only resets quickly.
 */
package com.qualario.essentials

import androidx.activity.BackEventCompat
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

internal suspend fun collectBackEvents(
    progress: Flow<BackEventCompat>,
    scope: CoroutineScope,
    backProgress: Animatable<Float, AnimationVector1D>,
    pagerState: PagerState,
    initialPage: Int
) {
    try {
        progress.collect(BackProgressCollector(backProgress))
        // Separate launches let the scroll and the slow reset run together.
        scope.launch { scrollToInitialPage(pagerState, initialPage) }
        scope.launch { resetBackProgressSlow(backProgress) }
    } catch (e: CancellationException) {
        // Back gesture was cancelled: animate the progress back to zero
        scope.launch { resetBackProgressFast(backProgress) }
    }
}
