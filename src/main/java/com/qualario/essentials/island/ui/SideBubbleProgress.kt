/*
 * Packages sideBubbleProgress as a no-argument Float provider. Every invocation calls it again
 * with the bound spec, compact-cell flag, stage and catchUpAnim, and caches nothing.
 */
package com.qualario.essentials.island.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import com.qualario.essentials.island.model.IslandStage

internal class SideBubbleProgress(
    private val spec: IslandLayoutSpec,
    private val hasCompactCells: Boolean,
    private val stage: IslandStage,
    private val catchUpAnim: Animatable<Float, AnimationVector1D>
) : () -> Float {
    override fun invoke(): Float =
        sideBubbleProgress(spec, hasCompactCells, stage, catchUpAnim)
}
