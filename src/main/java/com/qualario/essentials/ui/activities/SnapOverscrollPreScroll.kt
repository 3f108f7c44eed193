/*
 * Adds the amount to the current offset instantly; for example, offset 10 and toConsume -4 give 6.
 */
package com.qualario.essentials.ui.activities

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun snapOverscrollPreScroll(
    overscrollOffset: Animatable<Float, AnimationVector1D>,
    toConsume: Float
) {
    overscrollOffset.snapTo(overscrollOffset.value + toConsume)
}
