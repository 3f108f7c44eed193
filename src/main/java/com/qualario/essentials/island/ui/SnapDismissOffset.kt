/*
 * Snaps the dismiss offset to the drag distance dx.
 */
package com.qualario.essentials.island.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal class SnapDismissOffset(
    private val dismissOffset: Animatable<Float, AnimationVector1D>,
    private val dismissible: Boolean,
    private val dx: Float
) {
    suspend operator fun invoke() {
        // A non-dismissible island follows the drag with a quarter of its distance.
        dismissOffset.snapTo(
            if (dismissible) {
                dx
            } else {
                // A drag of 80 snaps to 20.
                dx * 0.25f
            }
        )
    }
}
