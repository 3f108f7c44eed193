/*
 * Animates hold progress back to zero with a short linear tween, suspending until it finishes.
 */
package com.qualario.essentials.ui.features.consciousgate

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

internal suspend fun resetHoldProgress(
    holdProgress: Animatable<Float, AnimationVector1D>
) {
    // A later animateTo on the same Animatable interrupts this reset.
    holdProgress.animateTo(
        targetValue = 0f,
        animationSpec = tween(
            durationMillis = 180,
            delayMillis = 0,
            easing = LinearEasing
        )
    )
}
