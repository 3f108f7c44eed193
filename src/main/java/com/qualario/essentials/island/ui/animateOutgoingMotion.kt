/*
 * Drives outgoing motion to 1 when growing and to -1 otherwise, so the sign gives the direction,
 * using the collapse spec.
 */
package com.qualario.essentials.island.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

suspend fun animateOutgoingMotion(outgoingMotion: Animatable<Float, AnimationVector1D>, growing: Boolean) {
    outgoingMotion.animateTo(if (growing) 1f else -1f, IslandMotion.collapseFloat())
}
