/*
 * Springs content motion back to its rest value of zero with the content spring from IslandMotion.
 */
package com.qualario.essentials.island.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

suspend fun animateContentMotionBack(contentMotion: Animatable<Float, AnimationVector1D>) {
    contentMotion.animateTo(0f, IslandMotion.contentSpring())
}
