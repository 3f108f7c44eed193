/*
 * Animates an overlap Animatable toward a target by turning the raw float into dp and using
 * IslandMotion's expressive spatial spec.
 */
package com.qualario.essentials.island.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

suspend fun animateOverlapTo(x: Animatable<Dp, AnimationVector1D>, target: Float) {
    x.animateTo(target.dp, IslandMotion.expressiveDefaultSpatial())
}
