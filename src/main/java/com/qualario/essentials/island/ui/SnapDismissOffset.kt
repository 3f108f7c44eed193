/*
 * Snaps the dismiss offset to the drag distance in dx, which is read on every call so the caller
 * can update it between calls.
 */
package com.qualario.essentials.island.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlin.jvm.internal.Ref

internal class SnapDismissOffset(
    private val dismissOffset: Animatable<Float, AnimationVector1D>,
    private val dismissible: Boolean,
    private val dx: Ref.FloatRef
) {
    suspend operator fun invoke() {
        // A non-dismissible island follows the drag with a quarter of its distance.
        dismissOffset.snapTo(
            if (dismissible) {
                dx.element
            } else {
                // A drag of 80 snaps to 20.
                dx.element * 0.25f
            }
        )
    }
}
