/*
 * Animates the queue pill's reveal fraction toward 1 while the queue is shown and toward 0
 * otherwise, choosing the hide duration by whether the island has finished expanding.
 */
package com.qualario.essentials.island.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import com.qualario.essentials.island.model.IslandStage

/** Drives [pillReveal]: reveals it while the queue is shown and conceals it otherwise.
 *  Concealing from an island that is already fully expanded uses a longer tween. */
internal suspend fun islandPillRevealEffect(
    stage: IslandStage,
    queueBelow: Animatable<Float, AnimationVector1D>,
    queueShown: Boolean,
    pillReveal: Animatable<Float, AnimationVector1D>,
) {
    // Counts as fully expanded only once queueBelow reaches 0.99, so an Expanded stage still
    // mid-expansion hides with the 180 tween.
    val expandedAlready = stage == IslandStage.Expanded && queueBelow.value >= 0.99f
    when {
        // Queued while already expanded.
        queueShown && expandedAlready -> pillReveal.animateTo(1f, IslandMotion.float())
        // Queued reveal in any other state.
        queueShown -> pillReveal.animateTo(1f, IslandMotion.float())
        expandedAlready -> pillReveal.animateTo(0f, motionTween(240))
        else -> pillReveal.animateTo(0f, motionTween(180))
    }
}
