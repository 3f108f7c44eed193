/*
 * Animates the pager back to the given starting page.
 */
package com.qualario.essentials

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToInitialPage(
    pagerState: PagerState,
    initialPage: Int
) {
    pagerState.animateScrollToPage(initialPage)
}
