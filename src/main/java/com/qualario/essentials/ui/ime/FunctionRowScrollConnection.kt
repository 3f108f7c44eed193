/*
 * Plays a scroll haptic for every 70 px of horizontal user-driven scroll. It consumes nothing, so
 * the scrolling itself still happens normally.
 */
package com.qualario.essentials.ui.ime

import android.view.View
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import kotlin.math.abs

class FunctionRowScrollConnection(
    private val isHapticsEnabled: Boolean,
    private val view: View,
    private val hapticStrength: Float
) : NestedScrollConnection {
    var accumulatedScroll = 0f
    val threshold = 70f

    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        if (source == NestedScrollSource.UserInput) {
            accumulatedScroll += available.x
            if (abs(accumulatedScroll) >= threshold) {
                performScrollHaptic(isHapticsEnabled, view, hapticStrength)
                // Resetting to zero drops any overshoot: 85 px gives one tick, and counting
                // restarts from 0, not 15.
                accumulatedScroll = 0f
            }
        }
        return Offset.Zero
    }
}
