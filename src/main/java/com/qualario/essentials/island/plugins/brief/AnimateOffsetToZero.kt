/*
 * Animates the shared swipe offset back to zero, suspending until the animation finishes or is
 * cancelled.
 */
package com.qualario.essentials.island.plugins.brief

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun animateOffsetToZero(offset: Animatable<Float, AnimationVector1D>) {
    offset.animateTo(0f)
}
