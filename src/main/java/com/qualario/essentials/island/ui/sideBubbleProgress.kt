/*
 * How far the side bubble beside the compact row is grown (0 gone, 1 fully shown): it follows the
 * catch-up animation while the island is compact with cells of its own, and is gone otherwise.
 */
package com.qualario.essentials.island.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import com.qualario.essentials.island.model.IslandStage

fun sideBubbleProgress(
    spec: IslandLayoutSpec,
    hasCompactCells: Boolean,
    stage: IslandStage,
    catchUpAnim: Animatable<Float, AnimationVector1D>
): Float {
    if (stage != IslandStage.Compact || !hasCompactCells) return 0f
    // A row growing to one side keeps the bubble on that side at once; a centred row waits for
    // the catch-up to settle.
    return if (spec.growDirection != 0) 1f else (1f - catchUpAnim.value).coerceIn(0f, 1f)
}
