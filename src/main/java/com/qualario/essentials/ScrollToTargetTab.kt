/*
 * Jumps the pager, without animation, to the tab named by the activity intent's target_tab extra,
 * then removes that extra; a missing intent or extra does nothing.
 */
package com.qualario.essentials

import androidx.compose.foundation.pager.PagerState
import com.qualario.essentials.domain.DIYTabs

suspend fun scrollToTargetTab(
    activity: MainActivity,
    tabs: List<DIYTabs>,
    pagerState: PagerState,
) {
    val intent = activity.intent ?: return
    val targetTabName = intent.getStringExtra("target_tab") ?: return

    try {
        // valueOf throws for an unknown name, and the outer catch swallows it, leaving the pager
        // where it is.
        val targetTab = DIYTabs.valueOf(targetTabName)
        val index = tabs.indexOf(targetTab)
        if (index != -1) {
            pagerState.scrollToPage(index)
            // Clear the extra so it doesn't trigger again on recreation
            try {
                activity.intent.removeExtra("target_tab")
            } catch (_: Exception) {
            }
        }
    } catch (_: Exception) {
    }
}
