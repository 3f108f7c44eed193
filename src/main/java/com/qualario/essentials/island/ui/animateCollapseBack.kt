/*
 * Animates collapse back to zero with the collapse float spec, undoing any collapse progress.
 */
package com.qualario.essentials.island.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

suspend fun animateCollapseBack(collapse: Animatable<Float, AnimationVector1D>) {
    collapse.animateTo(0f, IslandMotion.collapseFloat())
}
