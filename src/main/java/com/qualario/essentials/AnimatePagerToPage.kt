/*
 * Suspends until the pager finishes animating to the given page index.
 */
package com.qualario.essentials

import androidx.compose.foundation.pager.PagerState

suspend fun animatePagerToPage(
    pagerState: PagerState,
    index: Int,
) {
    pagerState.animateScrollToPage(index)
}
