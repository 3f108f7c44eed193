/*
 * Sets the overscroll offset to the given value at once, without animation, cancelling any running
 * animation.
 */
package com.qualario.essentials.ui.activities

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun snapOverscrollPostScroll(
    overscrollOffset: Animatable<Float, AnimationVector1D>,
    newValue: Float
) {
    overscrollOffset.snapTo(newValue)
}
