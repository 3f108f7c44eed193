/*
 * Jumps the swipe offset straight to the given value, cancelling any animation running on it.
 */
package com.qualario.essentials.island.plugins.brief

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun snapOffsetTo(offset: Animatable<Float, AnimationVector1D>, over: Float) {
    offset.snapTo(over)
}
