/*
 * Animates the pager to the page whose index equals the tab index.
 */
package com.qualario.essentials

import androidx.compose.foundation.pager.PagerState

suspend fun animatePagerToTab(
    pagerState: PagerState,
    tabIndex: Int,
) {
    pagerState.animateScrollToPage(tabIndex)
}
