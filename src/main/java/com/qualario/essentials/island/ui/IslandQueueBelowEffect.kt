/*
 * Moves the queueBelow fraction to 1 for Expanded and 0 for Line, jumping there instantly in
 * inspection mode and animating otherwise.
 */
package com.qualario.essentials.island.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import com.qualario.essentials.island.model.IslandStage

internal suspend fun islandQueueBelowEffect(
    inspection: Boolean,
    queueBelow: Animatable<Float, AnimationVector1D>,
    stage: IslandStage,
) {
    if (inspection) {
        queueBelow.snapTo(if (stage == IslandStage.Expanded) 1f else 0f)
        return
    }
    // Outside inspection, any other stage leaves the value where it last settled.
    when (stage) {
        IslandStage.Expanded -> queueBelow.animateTo(1f, IslandMotion.float())
        IslandStage.Line -> queueBelow.animateTo(0f, IslandMotion.float())
        else -> Unit
    }
}
