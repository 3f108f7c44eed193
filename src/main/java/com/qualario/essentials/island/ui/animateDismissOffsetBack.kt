/*
 * Returns the dismiss offset to zero with the release spec, suspending until the animation ends.
 */
package com.qualario.essentials.island.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

suspend fun animateDismissOffsetBack(dismissOffset: Animatable<Float, AnimationVector1D>) {
    dismissOffset.animateTo(0f, IslandMotion.release())
}
