/*
 * Has the same body as SideBubbleProgress: a () -> Float that re-calls sideBubbleProgress with the
 * same four bound arguments on each invocation, with no caching.
 */
package com.qualario.essentials.island.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import com.qualario.essentials.island.model.IslandStage

internal class SideBubbleProgressAlt(
    private val spec: IslandLayoutSpec,
    private val hasCompactCells: Boolean,
    private val stage: IslandStage,
    private val catchUpAnim: Animatable<Float, AnimationVector1D>
) : () -> Float {
    override fun invoke(): Float =
        sideBubbleProgress(spec, hasCompactCells, stage, catchUpAnim)
}
