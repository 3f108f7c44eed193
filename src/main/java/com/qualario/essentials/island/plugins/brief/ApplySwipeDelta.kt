/*
 * Moves the swipe offset by a drag delta without animating, clamping at zero. For example, 10 plus
 * -25 gives 0.
 */
package com.qualario.essentials.island.plugins.brief

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun applySwipeDelta(offset: Animatable<Float, AnimationVector1D>, amount: Float) {
    offset.snapTo((offset.value + amount).coerceAtLeast(0f))
}
