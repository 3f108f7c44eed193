/*
 * Springs scale back to 1 and offset back to zero in parallel, and returns at once without waiting
 * for either animation.
 */
package com.qualario.essentials.ui.core.media

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.spring
import androidx.compose.ui.geometry.Offset

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.animateZoomAndOffset(
    scaleAnim: Animatable<Float, AnimationVector1D>,
    offsetAnim: Animatable<Offset, AnimationVector2D>
) {
    // Separate launches let both animations run at the same time, where one coroutine would run
    // them one after another.
    launch {
        // A damping ratio of 0.8 is below 1, so the spring overshoots slightly, and the offset
        // uses the same spring.
        scaleAnim.animateTo(
            targetValue = 1f, animationSpec = spring(dampingRatio = 0.8f, stiffness = 400f)
        )
    }
    launch {
        offsetAnim.animateTo(
            targetValue = Offset.Zero, animationSpec = spring(dampingRatio = 0.8f, stiffness = 400f)
        )
    }
}
