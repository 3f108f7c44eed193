/*
 * Plays a slider haptic each time the pager's absolute offset fraction enters a new tenth, keeping
 * the last tenth in shared Compose state between emissions.
 */
package com.qualario.essentials

import android.view.View
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.qualario.essentials.utils.HapticUtil
import kotlinx.coroutines.flow.FlowCollector
import kotlin.math.abs

/**
 * Performs a slider haptic whenever the pager's page offset fraction moves into a new tenth
 */
internal class SwipeHapticCollector(
    private val view: View,
    private val isSwipeTabsEnabled: MutableState<Boolean>,
    private val lastSwipeHapticBucket: MutableIntState
) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        if (!isSwipeTabsEnabled.value) return
        val fraction = abs(value)
        // Offsets 0.23 then 0.31 give buckets 2 then 3, so that move fires one haptic.
        val bucket = (fraction * 10).toInt()
        if (bucket != lastSwipeHapticBucket.intValue) {
            // Returning to exactly zero records the bucket without a haptic.
            if (fraction > 0) {
                HapticUtil.performSliderHaptic(view)
            }
            lastSwipeHapticBucket.intValue = bucket
        }
    }
}
