/*
 * Jumps the dismiss offset straight to zero, cancelling any animation still running on that value.
 */
package com.qualario.essentials.island.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal class SnapDismissOffsetToZero(
    private val dismissOffset: Animatable<Float, AnimationVector1D>
) {
    suspend operator fun invoke() {
        dismissOffset.snapTo(0f)
    }
}
