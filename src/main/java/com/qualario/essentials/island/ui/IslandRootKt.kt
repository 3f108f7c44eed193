/*
 * Suspend helpers that move the island's Compose Animatables toward pixel or fraction targets. In
 * inspection mode each helper snaps instantly; otherwise it animates with the smoothSpatial spec.
 * hideAfterSquash ties the squash animation to the stage and, once hidden, clears the shared
 * visibility state.
 */
package com.qualario.essentials.island.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import com.qualario.essentials.island.model.IslandStage
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * In inspection mode it returns at once, leaving squash and visibility as they are.
 */
private suspend fun hideAfterSquash(
    inspection: Boolean,
    stage: IslandStage,
    squash: Animatable<Float, AnimationVector1D>,
    catchUpAnim: Animatable<Float, AnimationVector1D>,
    visible: MutableState<Boolean>,
) {
    if (inspection) {
        return
    }
    if (stage == IslandStage.Hidden) {
        // Island is hidden — wait (bounded) for any in-flight catch-up animation,
        // then squash invisible and drop the overlay.
        withTimeoutOrNull(IslandMotion.HIDE_BUBBLE_MS + 120L) {
            // The wait ends once catchUpAnim reaches 0.02 or below; on timeout withTimeoutOrNull
            // yields null and the squash proceeds anyway.
            snapshotFlow { catchUpAnim.value }.first { it <= 0.02f }
        }
        squash.animateTo(1f, IslandMotion.squash())
        // Set only after animateTo finishes, so the overlay is not dropped mid-squash.
        visible.value = false
    } else {
        // Any non-hidden stage restores squash to 0.
        squash.animateTo(0f, IslandMotion.smoothSpatial())
    }
}

/**
 * The Int pixel width becomes a Float target for the Animatable.
 */
private suspend fun sideWidthAnimate(
    inspection: Boolean,
    sideWidthAnim: Animatable<Float, AnimationVector1D>,
    sideWidthPx: Int,
) {
    if (inspection) {
        sideWidthAnim.snapTo(sideWidthPx.toFloat())
    } else {
        sideWidthAnim.animateTo(sideWidthPx.toFloat(), IslandMotion.smoothSpatial())
    }
}

private suspend fun slackAnimate(
    inspection: Boolean,
    slackAnim: Animatable<Float, AnimationVector1D>,
    slackTarget: Int,
) {
    if (inspection) {
        slackAnim.snapTo(slackTarget.toFloat())
    } else {
        slackAnim.animateTo(slackTarget.toFloat(), IslandMotion.smoothSpatial())
    }
}

private suspend fun queueWidthAnimate(
    inspection: Boolean,
    queueWidthAnim: Animatable<Float, AnimationVector1D>,
    queueWidthPx: Int,
) {
    if (inspection) {
        queueWidthAnim.snapTo(queueWidthPx.toFloat())
    } else {
        queueWidthAnim.animateTo(queueWidthPx.toFloat(), IslandMotion.smoothSpatial())
    }
}

private suspend fun lineShiftAnimate(
    lineInsetActive: Boolean,
    spec: IslandLayoutSpec,
    condensedLineActive: Boolean,
    queueWidthPx: Int,
    bubbleGapPx: Int,
    inspection: Boolean,
    lineShift: Animatable<Float, AnimationVector1D>,
) {
    // The shift is non-zero only when the inset is active, growDirection is 0 and the line is not
    // condensed. For example, queueWidthPx 40 and bubbleGapPx 8 give (40 + 8) / 2 = 24f.
    val targetShift = if (lineInsetActive && spec.growDirection == 0 && !condensedLineActive) {
        (queueWidthPx + bubbleGapPx) / 2f
    } else {
        0f
    }
    if (inspection) {
        lineShift.snapTo(targetShift)
    } else {
        lineShift.animateTo(targetShift, IslandMotion.smoothSpatial())
    }
}
