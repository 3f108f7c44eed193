/*
 * Eases back-gesture progress to zero over 300 ms and is used when a back gesture is cancelled.
 */
package com.qualario.essentials

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun resetBackProgressFast(backProgress: Animatable<Float, AnimationVector1D>) {
    backProgress.animateTo(0f, tween(durationMillis = 300))
}
