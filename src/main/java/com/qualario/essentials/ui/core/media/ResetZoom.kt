/*
 * Jumps scale, pan and background alpha to given values without animating, and keeps the pan only
 * while the content remains zoomed in.
 */
package com.qualario.essentials.ui.core.media

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.ui.geometry.Offset

internal suspend fun resetZoom(
    scaleAnim: Animatable<Float, AnimationVector1D>,
    newScale: Float,
    offsetAnim: Animatable<Offset, AnimationVector2D>,
    newOffset: Offset,
    bgAlphaAnim: Animatable<Float, AnimationVector1D>
) {
    scaleAnim.snapTo(newScale)

    // The 1.01 margin means a scale of 1.005 counts as unzoomed, so the offset goes to zero and
    // alpha is left as it was.
    if (newScale > 1.01f) {
        offsetAnim.snapTo(newOffset)
        bgAlphaAnim.snapTo(1f)
    } else {
        offsetAnim.snapTo(Offset.Zero)
    }
}
