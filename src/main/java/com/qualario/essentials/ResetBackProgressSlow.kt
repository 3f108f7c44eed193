/*
 * Eases back-gesture progress to zero over 400 ms and is used after a back gesture completes.
 */
package com.qualario.essentials

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun resetBackProgressSlow(backProgress: Animatable<Float, AnimationVector1D>) {
    backProgress.animateTo(0f, tween(durationMillis = 400))
}
