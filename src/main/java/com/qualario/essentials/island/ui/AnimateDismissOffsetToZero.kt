/*
 * Animates the dismiss offset back to zero with the IslandMotion.fling() spec, suspending until it
 * ends or is cancelled.
 */
package com.qualario.essentials.island.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal class AnimateDismissOffsetToZero(
    private val dismissOffset: Animatable<Float, AnimationVector1D>
) {
    suspend operator fun invoke() {
        dismissOffset.animateTo(0f, IslandMotion.fling())
    }
}
