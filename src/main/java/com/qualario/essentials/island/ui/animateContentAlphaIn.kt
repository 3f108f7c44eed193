/*
 * Fades content alpha up to 1 with motionTween(180), starting from its current value.
 */
package com.qualario.essentials.island.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

suspend fun animateContentAlphaIn(contentAlpha: Animatable<Float, AnimationVector1D>) {
    contentAlpha.animateTo(1f, motionTween(180))
}
