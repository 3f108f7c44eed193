/*
 * Springs the overscroll offset back to zero with stiffness 400 and default damping, suspending
 * until the animation ends or is interrupted.
 */
package com.qualario.essentials.ui.activities

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

internal suspend fun animateOverscrollBack(overscrollOffset: Animatable<Float, AnimationVector1D>) {
    overscrollOffset.animateTo(
        targetValue = 0f,
        animationSpec = spring(
            stiffness = 400f
        )
    )
}
