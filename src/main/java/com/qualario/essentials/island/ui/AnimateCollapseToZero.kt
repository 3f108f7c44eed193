/*
 * Animates the collapse value back to zero with the IslandMotion.release() spec, suspending until
 * the animation ends.
 */
package com.qualario.essentials.island.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal class AnimateCollapseToZero(
    private val collapse: Animatable<Float, AnimationVector1D>
) {
    suspend operator fun invoke() {
        collapse.animateTo(0f, IslandMotion.release())
    }
}
