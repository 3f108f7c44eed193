/*
 * Gives a heavy haptic on every page change while swipe tabs are enabled.
 */
package com.qualario.essentials

import android.view.View
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import com.qualario.essentials.utils.HapticUtil

suspend fun observePageChanges(
    pagerState: PagerState,
    view: View,
    isSwipeTabsEnabled: MutableState<Boolean>,
) {
    var isFirst = true
    snapshotFlow { pagerState.currentPage }.collect {
        // snapshotFlow emits the starting page as soon as collection begins; this flag keeps that
        // first value silent.
        if (isFirst) {
            isFirst = false
        } else if (isSwipeTabsEnabled.value) {
            HapticUtil.performHeavyHaptic(view)
        }
    }
}
