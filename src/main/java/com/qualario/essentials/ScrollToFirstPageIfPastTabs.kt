/*
 * Snaps to page 0 when the current page index has no matching tab, such as page 3 with three tabs.
 */
package com.qualario.essentials

import androidx.compose.foundation.pager.PagerState
import com.qualario.essentials.domain.DIYTabs

internal suspend fun scrollToFirstPageIfPastTabs(
    pagerState: PagerState,
    tabs: List<DIYTabs>
) {
    if (pagerState.currentPage >= tabs.size) {
        pagerState.scrollToPage(0)
    }
}
