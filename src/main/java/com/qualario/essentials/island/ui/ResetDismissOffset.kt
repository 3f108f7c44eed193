/*
 * Springs the dismiss offset back to zero with the release motion, suspending until it finishes.
 */
package com.qualario.essentials.island.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

suspend fun resetDismissOffset(dismissOffset: Animatable<Float, AnimationVector1D>) {
    dismissOffset.animateTo(0f, IslandMotion.release())
}
