/*
 * Turns sheet offsets into haptic ticks: a slider haptic fires whenever the offset falls in a
 * different 32dp bucket than last time, and the last bucket is kept in the caller-supplied int
 * state.
 */
package com.qualario.essentials.ui.components.linkActions

import android.view.View
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.qualario.essentials.utils.HapticUtil
import kotlinx.coroutines.flow.FlowCollector

class SheetHapticCollector(
    private val density: Density,
    private val view: View,
    private val lastSheetHapticBucketState: MutableIntState
) : FlowCollector<Float?> {
    override suspend fun emit(value: Float?) {
        // Null offsets are ignored and leave the stored bucket unchanged.
        val offset = value ?: return
        // One haptic tick each time the sheet offset crosses into another 32dp bucket.
        val tokenSizePx = with(density) { 32.dp.toPx() }
        // At density 3, 32dp is 96px, so offset 200 gives bucket 2.
        val currentBucket = (offset / tokenSizePx).toInt()
        if (currentBucket != lastSheetHapticBucketState.intValue) {
            HapticUtil.performSliderHaptic(view)
            lastSheetHapticBucketState.intValue = currentBucket
        }
    }
}
