/*
 * Instantly sets the drag offset to the given coordinates and the background alpha to a target,
 * with no animation between values.
 */
package com.qualario.essentials.ui.core.media

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.ui.geometry.Offset

internal suspend fun resetDrag(
    offsetAnim: Animatable<Offset, AnimationVector2D>,
    currentOffsetX: Float,
    currentOffsetY: Float,
    bgAlphaAnim: Animatable<Float, AnimationVector1D>,
    targetAlpha: Float
) {
    // The offset is set before the alpha, and both are in place once the function returns.
    offsetAnim.snapTo(Offset(currentOffsetX, currentOffsetY))
    bgAlphaAnim.snapTo(targetAlpha)
}
