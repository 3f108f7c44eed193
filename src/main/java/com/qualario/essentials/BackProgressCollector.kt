/*
 * Mirrors predictive back gesture progress into an Animatable by snapping to each event's progress
 * value.
 */
package com.qualario.essentials

import androidx.activity.BackEventCompat
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.flow.FlowCollector

internal class BackProgressCollector(
    private val backProgress: Animatable<Float, AnimationVector1D>
) : FlowCollector<BackEventCompat> {
    override suspend fun emit(value: BackEventCompat) {
        // Snapping instead of animating keeps the value tracking the finger.
        backProgress.snapTo(value.progress)
    }
}
