/*
 * Jumps the collapse value straight to zero without animation, cancelling any collapse animation
 * still running on it.
 */
package com.qualario.essentials.island.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal class SnapCollapseToZero(
    private val collapse: Animatable<Float, AnimationVector1D>
) {
    suspend operator fun invoke() {
        collapse.snapTo(0f)
    }
}
