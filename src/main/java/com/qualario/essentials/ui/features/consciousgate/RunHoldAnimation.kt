/*
 * Fills hold progress linearly from its current value to 1 over the hold duration and sets the
 * shared completed flag only if the fill finishes.
 */
package com.qualario.essentials.ui.features.consciousgate

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.withContext

internal suspend fun runHoldAnimation(
    holdProgress: Animatable<Float, AnimationVector1D>,
    completed: Ref.BooleanRef,
    holdDurationMillis: Long
) {
    withContext(unscaledMotion) {
        holdProgress.animateTo(
            targetValue = 1f,
            animationSpec = tween(
                durationMillis = holdDurationMillis.toInt(),
                delayMillis = 0,
                easing = LinearEasing
            )
        )
    }

    // An interrupted animateTo throws instead of returning, so this check runs only after a full
    // fill.
    if (holdProgress.value >= 1f) {
        completed.element = true
    }
}
