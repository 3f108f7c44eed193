/*
 * Computes the screen rectangle the island occupies and reports it through onTargetBoundsChanged.
 * It starts from the surface centred in the window, moved by surfaceShiftFor and a stage-dependent
 * shift. It then widens the rectangle to take in the Line queue bubble, the catch-up bubble and
 * the Expanded queue pill, each only when shown.
 */
package com.qualario.essentials.island.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.qualario.essentials.island.model.IslandStage
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

internal suspend fun islandBoundsUpdateEffect(
    stage: IslandStage,
    outsetPx: Float,
    spec: IslandLayoutSpec,
    condensedLineActive: Boolean,
    lineInsetActive: Boolean,
    queueWidthPx: Int,
    bubbleGapPx: Int,
    catchUpShown: Boolean,
    hasCompactCells: Boolean,
    slackTarget: Int,
    surfaceTopPx: Int,
    queueShown: Boolean,
    bubbleSizePx: Int,
    bubbleOnlyLayout: Boolean,
    sideWidthPx: Int,
    density: Density,
    onTargetBoundsChanged: (IntRect) -> Unit,
    targetSize: MutableState<IntSize>,
    windowWidthState: MutableState<Int>,
    cameraSlotPx: Int,
    pillSizeState: MutableState<IntSize>,
) {
    val target = targetSize.value
    val windowWidth = windowWidthState.value
    // Nothing is reported until both the surface size and the window width have been measured.
    if (target == IntSize.Zero || windowWidth == 0) return
    // In Expanded the rect is raised by outsetPx (7.6 rounds to 8); the top is clamped at 0, but
    // the bottom still uses the unclamped top.
    val g = if (stage == IslandStage.Expanded) outsetPx.roundToInt() else 0
    // With lineInsetActive, a 40px queue and an 8px gap give a shift of 24, moving the surface
    // right by half the bubble's footprint.
    val shift = when {
        spec.growDirection != 0 || condensedLineActive -> 0
        lineInsetActive -> (queueWidthPx + bubbleGapPx) / 2
        catchUpShown && hasCompactCells -> slackTarget / 2
        else -> 0
    }
    val target_left = windowWidth / 2 - target.width / 2 +
        surfaceShiftFor(spec, cameraSlotPx, target.width) + shift
    var bounds = IntRect(
        target_left,
        (surfaceTopPx - g).coerceAtLeast(0),
        target_left + target.width,
        surfaceTopPx - g + target.height,
    )
    // The condensed line's queue bubble sits beside the surface, outside its bounds.
    if (queueShown && stage == IslandStage.Line) {
        // A growDirection above 0 places the bubble right of the surface; zero or below places it
        // left.
        val bx = if (spec.growDirection > 0) target_left + target.width + bubbleGapPx
        else target_left - bubbleGapPx - queueWidthPx
        bounds = IntRect(
            min(bounds.left, bx), bounds.top, max(bounds.right, bx + queueWidthPx),
            max(bounds.bottom, surfaceTopPx + bubbleSizePx),
        )
    }
    // The catch-up bubble sits beside the surface too, or alone and centred in the
    // bubble-only layout.
    if (catchUpShown && bubbleOnlyLayout) {
        // The bubble-only layout replaces the bounds entirely rather than widening them.
        val bx = windowWidth / 2 - sideWidthPx / 2
        bounds = IntRect(bx, surfaceTopPx, bx + sideWidthPx, surfaceTopPx + bubbleSizePx)
    } else if (catchUpShown) {
        val bx = if (spec.growDirection > 0) target_left + target.width + bubbleGapPx
        else target_left - bubbleGapPx - sideWidthPx
        bounds = IntRect(
            min(bounds.left, bx), bounds.top, max(bounds.right, bx + sideWidthPx),
            max(bounds.bottom, surfaceTopPx + bubbleSizePx),
        )
    }
    // The Expanded queue pill sits centred under the surface once it has been measured;
    // bounds must cover it.
    val pill = pillSizeState.value
    if (queueShown && stage == IslandStage.Expanded && pill != IntSize.Zero) {
        val px = target_left + (target.width - pill.width) / 2
        // The pill starts 2dp below the current bottom.
        val pillTop = bounds.bottom + with(density) { 2.dp.roundToPx() }
        // The bottom becomes the pill's bottom, below everything accumulated so far.
        bounds = IntRect(
            min(bounds.left, px), bounds.top, max(bounds.right, px + pill.width),
            pillTop + pill.height,
        )
    }
    onTargetBoundsChanged(bounds)
}
