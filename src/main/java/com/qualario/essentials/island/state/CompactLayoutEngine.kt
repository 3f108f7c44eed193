/*
 * Chooses which compact entries appear and orders their cell keys on either side of the camera.
 * arrange runs select, a greedy pass by priority within the cell budget, first on non-companion
 * entries to decide whether companion-only entries may join, then again on the resulting list. The
 * chosen entries are split into pinned and dynamic ones and placed either all on one side or
 * across both sides, optionally evened using leftExtra. A few single-item cases replace that
 * result, and every returned CompactArrangement carries the same set of visible item keys.
 */
package com.qualario.essentials.island.state

/**
 * Arranges collapsed-island entries into the available cells.
 *
 * Only capacity-feasible items are shown; an item either fits whole or is hidden.
 * Entries marked [CompactEntry.companionOnly] are only considered in the centre layout,
 * and only when every other entry that fits [CompactEntry.needsCompany].
 *
 * For [CameraAnchor.Start]/[CameraAnchor.End] all cells go on one side of the camera;
 * for [CameraAnchor.Center] they are split into a left and a right side.
 */
object CompactLayoutEngine {
    /**
     * Default cell budget for arrange; callers may pass a different maxCells.
     */
    const val MAX_CELLS = 4

    /** A wide (two-cell) text glance. */
    private const val WIDE_BUBBLE_CELLS = 2

    fun arrange(
        entries: List<CompactEntry>,
        anchor: CameraAnchor = CameraAnchor.Center,
        maxCells: Int = MAX_CELLS,
        leftExtra: Int = 0,
        balance: Boolean = false
    ): CompactArrangement {
        // Companion-only entries are kept apart so select can first be run without them.
        val base = entries.filterNot { it.companionOnly }
        val companions = entries.filter { it.companionOnly }

        // Companion-only entries join only when everything that fits on its own needs company.
        val effective = if (anchor == CameraAnchor.Center && companions.isNotEmpty()) {
            // Example: base entries A and B both fit and both have needsCompany, so the companions
            // are appended and selection is redone; if B did not need company, the companions stay
            // out.
            val bare = select(base, maxCells)
            if (bare.isNotEmpty() && bare.all { it.needsCompany }) base + companions else base
        } else {
            base
        }
        // Companions compete on priority like any other entry here, so one can still be skipped if
        // it does not fit.
        val selected = select(effective, maxCells)
        if (selected.isEmpty()) return CompactArrangement.empty

        val pinned = selected.filter { it.pinned }
        val dynamic = selected.filterNot { it.pinned }
        // Every return path below reports this same set, however the cells are rearranged.
        val visible = selected.map { it.itemKey }.toSet()

        if (anchor != CameraAnchor.Center) {
            // Pinned cells come first in their own order, then each dynamic item's cells reversed;
            // for example, pinned [a] and dynamic [b1, b2] give [a, b2, b1].
            val cells = pinned.flatMap { it.cellKeys } + dynamic.flatMap { it.cellKeys.reversed() }
            return if (anchor == CameraAnchor.Start) {
                CompactArrangement(emptyList(), cells, visible)
            } else {
                CompactArrangement(cells, emptyList(), visible)
            }
        }

        val left = mutableListOf<String>()
        val right = mutableListOf<String>()
        // The first two-cell item takes the right side; pinned items and further two-cell
        // items go left. One-cell items then join whichever side is shorter. Entries placed
        // on the left are tracked as movable for the balance pass below.
        val wide = dynamic.filter { it.cellKeys.size == 2 }
        val small = dynamic.filter { it.cellKeys.size == 1 }
        val movable = mutableListOf<CompactEntry>()
        if (wide.isNotEmpty()) {
            right += wide[0].cellKeys.reversed()
            pinned.forEach { left += it.cellKeys }
            wide.drop(1).forEach {
                left += it.cellKeys.reversed()
                movable += it
            }
            for (entry in small) {
                // The left side counts [leftExtra] extra cells when choosing a side.
                if (left.size + leftExtra <= right.size) {
                    left += entry.cellKeys
                    movable += entry
                } else {
                    right += entry.cellKeys
                }
            }
        } else {
            pinned.getOrNull(0)?.let { left += it.cellKeys }
            pinned.getOrNull(1)?.let { right += it.cellKeys }
            // Further pinned items join whichever side is shorter, counting [leftExtra] on the left.
            pinned.drop(2).forEach {
                if (right.size <= left.size + leftExtra) right += it.cellKeys else left += it.cellKeys
            }
            // One-cell items go right while the right side is no longer than the left
            // (plus [leftExtra]); otherwise they go left.
            for (entry in small) {
                // Example with leftExtra 0 and one pinned cell on the left: the first small item
                // goes right (0 <= 1), the second also goes right (1 <= 1), and the third goes
                // left because 2 <= 1 fails.
                if (right.size <= left.size + leftExtra) {
                    right += entry.cellKeys
                } else {
                    left += entry.cellKeys
                    movable += entry
                }
            }
        }

        // Evening pass (opt-in): move movable items from the left to the right, highest
        // priority first, while that does not widen the gap between the sides (ties move
        // only when the left side is longer).
        if (balance && leftExtra > 0) {
            for (entry in movable.sortedByDescending { it.priority }) {
                val s = entry.cellKeys.size
                // The gap counts leftExtra as occupied left cells; after is the gap if this item's
                // s cells moved across.
                val gap = kotlin.math.abs((left.size + leftExtra) - right.size)
                val after = kotlin.math.abs((left.size + leftExtra - s) - (right.size + s))
                // Example: one left cell, leftExtra 2 and two right cells give a gap of 1; moving
                // one cell gives |2 - 3| = 1, a tie that moves because 3 > 2. The loop stops at
                // the first refusal, so no lower-priority item is tried after it.
                if (after <= gap && (after != gap || left.size + leftExtra > right.size)) {
                    left.removeAll(entry.cellKeys.toSet())
                    // Moved cells are inserted at the front of the right list, ahead of the cells
                    // already there.
                    right.addAll(0, if (s == 2) entry.cellKeys.reversed() else entry.cellKeys)
                } else break
            }
        }

        // With at least two extra left cells, pinned items sitting on the left also move
        // right, highest priority first, as long as each move strictly shrinks the gap.
        if (balance && leftExtra >= 2) {
            // Only pinned entries whose cells all still sit in left are candidates.
            for (entry in pinned.filter { p -> p.cellKeys.all { it in left } }.sortedByDescending { it.priority }) {
                val s = entry.cellKeys.size
                val gap = kotlin.math.abs((left.size + leftExtra) - right.size)
                val after = kotlin.math.abs((left.size + leftExtra - s) - (right.size + s))
                if (after < gap) {
                    left.removeAll(entry.cellKeys.toSet())
                    // Two-slot items are stored far-slot-first, left side end-anchored.
                    right.addAll(0, if (s == 2) entry.cellKeys.reversed() else entry.cellKeys)
                } else break
            }
        }

        // A lone one-cell item with solo cells uses its solo layout.
        val single = selected.singleOrNull()
        // singleOrNull gives null unless exactly one entry was selected.
        if (single != null && single.soloCellKeys.isNotEmpty() && single.cellKeys.size == 1) {
            return if (single.keepTogether) {
                // Solo cells and the item's cell stay together on the right.
                CompactArrangement(emptyList(), single.soloCellKeys + single.cellKeys, visible)
            } else {
                // Solo cells on the left, the item's cell on the right.
                CompactArrangement(single.soloCellKeys, single.cellKeys, visible)
            }
        }

        // A lone two-slot item on a bare duo keeps a slot on each side of the camera,
        // split like a pair rather than fusing across the cutout.
        if (left.isEmpty() && selected.size == 1 && right.size == 2 &&
            selected.first().cellKeys.size == 2
        ) {
            val item = selected.first()
            // Cells keep their stored order here: [k0, k1] becomes left [k0] and right [k1], which
            // undoes the reversal applied when the item was placed on the right.
            return CompactArrangement(listOf(item.cellKeys[0]), listOf(item.cellKeys[1]), visible)
        }
        return CompactArrangement(left, right, visible)
    }

    /** Takes entries in priority order, skipping any that would exceed [maxCells]. */
    private fun select(entries: List<CompactEntry>, maxCells: Int): List<CompactEntry> {
        val out = mutableListOf<CompactEntry>()
        var used = 0
        // Lower priority values come first. An entry too large for the remaining space is skipped,
        // but later smaller ones can still fill it: with maxCells 4 and sizes 2, 1, 2, 1, the
        // picks are the first, second and fourth entries, using 4 cells.
        for (entry in entries.sortedBy { it.priority }) {
            val size = entry.cellKeys.size
            if (used + size <= maxCells) {
                out += entry
                used += size
            }
        }
        return out
    }
}
