/*
 * Measures every cell once at its natural width, then lays the cells out in one of three ways: a
 * zero cameraSlotWidth, a nonzero growDirection, or otherwise a split around the camera. All three
 * paths use the same width arithmetic. content adds up the cell widths and the gaps from gapAfter,
 * and edgeInset pads a wide non-chip cell at the outer edge. Before returning, each path reports
 * its widths through onBaseWidth and onNeedLeft. The centered and split paths also report through
 * onSlack.
 */
package com.qualario.essentials.island.ui

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

// Measures the compact island's cells with loose width and places them
// either as one centered run, as a run growing away from the camera slot,
// or as left/right groups on both sides of the camera slot.
internal class CompactTemplateMeasurePolicy(
    private val spec: IslandLayoutSpec,
    private val beforeCount: Int,
    private val onSlack: (Int) -> Unit,
    private val bubbleExtent: () -> Int,
    private val onBaseWidth: (Int) -> Unit,
    private val onNeedLeft: (Int) -> Unit,
    private val sideBubble: () -> Float,
    private val beforeSlots: Int,
    private val beforeUnits: List<SlotUnit>,
    private val afterUnits: List<SlotUnit>,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Only maxHeight is carried over, so the minimum width is 0 and the maximum is unbounded,
        // and each cell reports its own natural width.
        val looseMeasured = Constraints(maxHeight = constraints.maxHeight)
        val placeables = measurables.map { it.measure(looseMeasured) }
        // Placeables whose index slotChipped accepts; gapAfter and edgeInset both test membership
        // in this set.
        val chipPlaceables = placeables
            .filterIndexed { i, _ ->
                slotChipped(i, beforeSlots, beforeUnits, afterUnits)
            }
            .toSet()
        val spacingPx = spec.cellSpacing.roundToPx()
        val cameraPx = spec.cameraSlotWidth.roundToPx()
        // The first beforeCount cells belong left of the camera; zero-width cells are dropped so
        // they add no width or gap.
        val leftCells = placeables.take(beforeCount).filter { it.width > 0 }
        val rightCells = placeables.drop(beforeCount).filter { it.width > 0 }
        // Tighter gap used between two neighbouring chips.
        val chipGapPx = 2.dp.roundToPx()
        // Uses the chip gap only when both i and i + 1 are chips, and spacingPx otherwise,
        // including at the last index.
        fun gapAfter(list: List<Placeable>, i: Int) =
            if (i < list.lastIndex &&
                chipPlaceables.contains(list[i]) &&
                chipPlaceables.contains(list[i + 1])
            ) {
                chipGapPx
            } else {
                spacingPx
            }
        // Example: widths 20, 30 and 40 with the first two chips, spacing 8 and chip gap 2 give 90
        // + 2 + 8 = 100.
        fun content(list: List<Placeable>) = list.sumOf { it.width } +
            list.indices.sumOf { i -> if (i < list.lastIndex) gapAfter(list, i) else 0 }
        val heightDp = spec.compactHeight.roundToPx()
        val cellPx = spec.cellSize.roundToPx()
        // Truncated toward zero; a 40 px height gives 6.
        val opticalInset = (heightDp * 0.15f).toInt()
        // An outer cell wider than a square cell that is not a chip gets an
        // extra inset at the island's edge.
        fun edgeInset(outer: Placeable?) =
            if (outer != null &&
                outer.width > cellPx &&
                !chipPlaceables.contains(outer)
            ) {
                opticalInset
            } else {
                0
            }
        if (cameraPx == 0) {
            // No camera slot: all cells form one run.
            val cells = leftCells + rightCells
            // In this path the reserve is only reported through onSlack and is never added to the
            // width.
            val reserve = if (spec.balanceCompact) bubbleExtent().coerceAtLeast(0) else 0
            onSlack(reserve)
            if (cells.isEmpty()) {
                onBaseWidth(0)
                onNeedLeft(-1)
                return layout(0, heightDp) {}
            }
            // Equal padding at both ends, half the height left over by a square cell.
            val edgePadPx = ((heightDp - cellPx) / 2).coerceAtLeast(0)
            val baseW = edgePadPx * 2 +
                edgeInset(cells.first()) + edgeInset(cells.last()) +
                content(cells)
            onBaseWidth(baseW)
            // -1 marks that this layout has no separate left side; the growing path reports the
            // same.
            onNeedLeft(-1)
            return layout(baseW, heightDp) {
                var x = edgePadPx + edgeInset(cells.first())
                cells.forEachIndexed { prevI, placeable ->
                    placeable.place(x, (heightDp - placeable.height) / 2)
                    x += placeable.width + gapAfter(cells, prevI)
                }
            }
        }
        // Growing layout: all cells sit on one side of the camera slot.
        if (spec.growDirection != 0) {
            val cells = leftCells + rightCells
            // Only the cell at the far end from the camera gets the inset.
            val farEdge = edgeInset(if (spec.growDirection > 0) cells.lastOrNull() else cells.firstOrNull())
            // With no cells the width is just cameraPx.
            val contentW = content(cells) + if (cells.isEmpty()) 0 else spacingPx + farEdge
            val baseW = cameraPx + contentW
            onBaseWidth(baseW)
            onNeedLeft(-1)
            return layout(baseW, heightDp) {
                // When growing forward, cells start right after the camera at the left; otherwise
                // they start past one spacing and the inset, which leaves the camera at the right
                // end.
                var x = if (spec.growDirection > 0) {
                    cameraPx
                } else {
                    spacingPx + farEdge
                }
                cells.forEachIndexed { prevI, placeable ->
                    placeable.place(x, (heightDp - placeable.height) / 2)
                    x += placeable.width + gapAfter(cells, prevI)
                }
            }
        }
        val leftOutEdge = edgeInset(leftCells.firstOrNull())
        val rightOutEdge = edgeInset(rightCells.lastOrNull())
        val hasElements = leftCells.isNotEmpty() || rightCells.isNotEmpty()
        // Each side keeps one spacing at its outer edge when there are cells.
        val engageGap = if (hasElements) spacingPx else 0
        // Each side needs its content, its outer inset and one spacing.
        val fixedNeedLeft = content(leftCells) + leftOutEdge + engageGap
        val fixedNeedRight = content(rightCells) + rightOutEdge + engageGap
        // Blend factor from mirrored sides (0) to balanced sides (1).
        val t = if (hasElements) sideBubble().coerceIn(0f, 1f) else 0f
        val mirrored = maxOf(fixedNeedLeft, fixedNeedRight)
        val reserve = if (spec.balanceCompact) bubbleExtent().coerceAtLeast(0) else 0
        val balancedLeft =
            if (spec.balanceCompact) maxOf(fixedNeedLeft, fixedNeedRight - reserve) else fixedNeedLeft
        val balancedRight = if (spec.balanceCompact) balancedLeft + reserve else fixedNeedRight
        onSlack(if (spec.balanceCompact) reserve else fixedNeedRight - fixedNeedLeft)
        // Linear blend: with mirrored 80, balancedLeft 60 and t 0.5, leftHalf is 70; t 0 gives
        // equal halves.
        val leftHalf = (mirrored + (balancedLeft - mirrored) * t).roundToInt()
        val rightHalf = (mirrored + (balancedRight - mirrored) * t).roundToInt()
        // The reported base width is always the mirrored one, whatever t is.
        onBaseWidth(mirrored * 2 + cameraPx)
        onNeedLeft(fixedNeedLeft)
        val sideWidthPx = leftHalf + rightHalf + cameraPx
        return layout(sideWidthPx, heightDp) {
            var leftX = spacingPx + leftOutEdge
            leftCells.forEachIndexed { prevI, placeable ->
                placeable.place(leftX, (heightDp - placeable.height) / 2)
                leftX += placeable.width + gapAfter(leftCells, prevI)
            }
            // Right cells are right-aligned and end one spacing plus the outer inset short of the
            // right edge.
            var rightX = sideWidthPx -
                spacingPx - rightOutEdge - content(rightCells)
            rightCells.forEachIndexed { prevI, placeable ->
                placeable.place(rightX, (heightDp - placeable.height) / 2)
                rightX += placeable.width + gapAfter(rightCells, prevI)
            }
        }
    }
}
