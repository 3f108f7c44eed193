/*
 * Snaps the collapse value without animation to the given progress.
 */
package com.qualario.essentials.island.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal class SnapCollapseToProgress(
    private val collapse: Animatable<Float, AnimationVector1D>,
    private val progress: Float
) {
    suspend operator fun invoke() {
        collapse.snapTo(progress)
    }
}
