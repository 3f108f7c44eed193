/*
 * Drives the catch-up value toward 1 when shown and 0 when hidden. When shown, it first waits for
 * the surface size to settle.
 */
package com.qualario.essentials.island.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize
import com.qualario.essentials.island.model.IslandStage
import kotlinx.coroutines.withTimeoutOrNull

suspend fun catchUpAnimation(
    inspection: Boolean,
    catchUpAnim: Animatable<Float, AnimationVector1D>,
    catchUpShown: Boolean,
    stage: IslandStage,
    surfaceSize: MutableState<IntSize>,
    compactSize: MutableState<IntSize>
) {
    // Inspection mode jumps straight to the end value without animating.
    if (inspection) {
        catchUpAnim.snapTo(if (catchUpShown) 1f else 0f)
        return
    }
    if (catchUpShown) {
        // Waits at most twice the collapse duration for the surface to settle; on timeout the
        // result is dropped and the animation starts anyway.
        withTimeoutOrNull(IslandMotion.COLLAPSE_MS * 2L) {
            awaitSizeSettled(surfaceSize, compactSize)
        }
        catchUpAnim.animateTo(1f, IslandMotion.smoothSpatial())
        return
    }
    // The hidden stage uses the quick hide bubble spring; other stages use a smooth outro.
    catchUpAnim.animateTo(0f, if (stage == IslandStage.Hidden) IslandMotion.hideBubble() else IslandMotion.smoothSpatial())
}
