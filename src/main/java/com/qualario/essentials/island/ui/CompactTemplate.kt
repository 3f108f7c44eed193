/*
 * Lays out the compact island as a row of animated slots. Arrangement cells are grouped into
 * units, where consecutive cells of one chipped item share a pill, and the units are split into
 * slots before and after the camera. Each slot fades, slides or scales between the units it shows.
 * Units are cached by key so a departing unit can still be drawn during its exit, and slot counts
 * only shrink after that exit has had time to run. A custom layout places visible slots, with
 * tighter gaps between adjacent chips, and reports its base width, its before-camera width and its
 * leftover slack to the caller on every measure.
 */
package com.qualario.essentials.island.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.dp

import com.qualario.essentials.island.state.IslandUiState
import com.qualario.essentials.island.ui.components.LocalIslandChipInk
import com.qualario.essentials.island.ui.components.LocalIslandIconColor

import kotlin.math.roundToInt

import kotlinx.coroutines.delay

const val OPTICAL_INSET_RATIO = 0.15f

/**
 * Pill drawn behind a chipped unit. Corners that face a chipped neighbour
 * tighten so adjacent chips read as one group.
 */
@Composable
private fun ChipUnit(
    color: Color,
    spec: IslandLayoutSpec,
    startNeighbor: Boolean,
    endNeighbor: Boolean,
    content: @Composable () -> Unit,
) {
    // Colour changes animate rather than jump, for example when an item's accent changes.
    val container by animateColorAsState(color, label = "islandChip")
    // Icons, text and chip ink inside a chip are forced to black through the composition locals
    // below, whatever the surrounding island colour.
    val ink = Color.Black
    // Half the cell height gives a fully round end, so a 40.dp cell gets 20.dp ends; a side that
    // faces a chipped neighbour animates down to 6.dp instead.
    val full = spec.cellSize / 2
    val startRadius by animateDpAsState(
        if (startNeighbor) 6.dp else full,
        IslandMotion.float(),
        label = "chipStart",
    )
    val endRadius by animateDpAsState(
        if (endNeighbor) 6.dp else full,
        IslandMotion.float(),
        label = "chipEnd",
    )
    CompositionLocalProvider(
        LocalIslandIconColor provides ink,
        LocalIslandTextColor provides ink,
        LocalIslandChipInk provides ink,
    ) {
        // RoundedCornerShape takes topStart, topEnd, bottomEnd, bottomStart, so both start corners
        // use startRadius and both end corners use endRadius.
        Row(
            modifier = Modifier
                .height(spec.cellSize)
                .defaultMinSize(minWidth = spec.cellSize)
                .clip(RoundedCornerShape(startRadius, endRadius, endRadius, startRadius))
                .background(container)
                .padding(horizontal = 3.dp),
            horizontalArrangement = Arrangement.spacedBy(spec.cellSpacing / 2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            content()
        }
    }
}

/** Whether the slot at layout position [i] holds a chipped unit. */
internal fun slotChipped(
    i: Int,
    beforeSlots: Int,
    beforeUnits: List<SlotUnit>,
    afterUnits: List<SlotUnit>,
): Boolean {
    // Before slots are placed in reverse index order, so layout position i maps to before index
    // beforeSlots - 1 - i. With three before slots, position 0 is before[2] and position 3 is
    // after[0].
    val unit = if (i < beforeSlots) {
        beforeUnits.getOrNull(beforeSlots - 1 - i)
    } else {
        afterUnits.getOrNull(i - beforeSlots)
    }
    // Lingering slots past the end of the current lists get null and count as unchipped.
    return unit?.chipColor != null
}

/**
 * Compact island row: the arranged cells are split into slots before and
 * after the camera, each slot animating between the units it shows.
 */
@Composable
fun CompactTemplate(
    state: IslandUiState,
    spec: IslandLayoutSpec,
    onCellTap: (itemKey: String) -> Unit,
    onCellLongPress: (itemKey: String) -> Unit,
    sideBubble: () -> Float = { 0f },
    bubbleExtent: () -> Int = { 0 },
    onSlack: (Int) -> Unit = {},
    onBaseWidth: (Int) -> Unit = {},
    onNeedLeft: (Int) -> Unit = {},
) {
    val island = LocalIslandIconColor.current
    val primary = MaterialTheme.colorScheme.primary
    // Maps each cell key to its owning item key and the cell; a cell key repeated across items
    // keeps the last one put.
    val cellsByKey = buildMap {
        state.items.values.forEach { item -> item.compact.forEach { put(it.key, item.key to it) } }
    }
    // A single visible item with cells on both sides of the camera is drawn
    // without chips.
    val splitAcrossCamera = spec.growDirection == 0 &&
        state.arrangement.visibleItems.size == 1 &&
        state.arrangement.before.isNotEmpty() && state.arrangement.after.isNotEmpty()

    // Returns null for unknown items, when chips are off, or when the single item is split across
    // the camera. Otherwise it returns the item accent, then the island icon colour, then the
    // theme primary.
    fun chipColorOf(itemKey: String): Color? {
        val item = state.items[itemKey] ?: return null
        return if (spec.chips && item.chip && !splitAcrossCamera) {
            item.accent ?: island ?: primary
        } else null
    }

    /**
     * Packs consecutive cells of one chipped item into a single unit so they
     * share one chip.
     */
    fun group(keys: List<String>, before: Boolean): List<SlotUnit> {
        val runs = ArrayList<MutableList<CellEntry>>()
        for (k in keys) {
            // Arrangement keys without a known cell are skipped.
            val (itemKey, cell) = cellsByKey[k] ?: continue
            val last = runs.lastOrNull()
            // Only chipped items pack, so an unchipped item's cells always start new runs and its
            // units hold exactly one cell.
            val packableRun = chipColorOf(itemKey) != null && last != null &&
                last[0].itemKey == itemKey
            if (packableRun) last!!.add(CellEntry(itemKey, cell)) else runs.add(mutableListOf(CellEntry(itemKey, cell)))
        }
        // Every unit from one call shares this list of first-cell keys; the slot transition uses
        // it to tell whether two units came from the same side.
        val side = runs.map { it[0].cell.key }
        return runs.map { run ->
            SlotUnit(
                key = run[0].cell.key,
                itemKey = run[0].itemKey,
                priority = state.items[run[0].itemKey]?.effectivePriority ?: 0,
                before = before,
                cells = run,
                chipColor = chipColorOf(run[0].itemKey),
                sideKeys = side,
            )
        }
    }
    // Reversing puts the before keys in left-to-right screen order, so each chip lists its cells
    // left to right and is keyed by its leftmost cell. Reversing the runs afterwards restores
    // index 0 as the unit placed beside the after slots. For example, [A1, A2, B1] with A chipped
    // becomes [B1, A2, A1], which gives runs [B1] and [A2, A1], so before is [[A2, A1], [B1]].
    val fittingBefore = state.arrangement.before.reversed()
    val before = group(fittingBefore, true).reversed()
    val after = group(state.arrangement.after, false)
    // Entries are never removed here, so a slot can still look up and draw a unit during its exit
    // after the unit leaves the arrangement. Each composition overwrites entries with the latest
    // version.
    val knownUnits = remember { HashMap<String, SlotUnit>() }
    (before + after).forEach { knownUnits[it.key] = it }

    // Set after the first composition; slots created later start empty so
    // their unit animates in.
    val settled = remember { booleanArrayOf(false) }
    // Slot counts only grow here; a slot whose unit left is trimmed once its
    // exit animation has had time to run.
    val lingerBefore = remember { intArrayOf(0) }
    // Plain arrays rather than state, so growing or trimming them does not recompose anything by
    // itself; trim is the state used to force that.
    val lingerAfter = remember { intArrayOf(0) }
    val trim = remember { mutableIntStateOf(0) }
    // Reading the value subscribes this composition to trim, so a slot's increment recomposes the
    // row with the smaller slot count.
    trim.intValue // pruning bumps this to recompose
    lingerBefore[0] = maxOf(lingerBefore[0], before.size)
    lingerAfter[0] = maxOf(lingerAfter[0], after.size)
    // The slot count is the largest unit count seen since the last trim, so a slot whose unit left
    // keeps existing, showing nothing, while its content exits.
    val beforeSlots = lingerBefore[0]
    val afterSlots = lingerAfter[0]
    // Before slots occupy layout positions 0 until beforeCount.
    val beforeCount = beforeSlots

    @Composable
    fun Slot(before: Boolean, index: Int, units: List<SlotUnit>, linger: IntArray) {
        // An index past the end of the current list targets null, which animates the unit out and
        // leaves the slot empty.
        val target = units.getOrNull(index)?.key
        // Until the first composition has settled, a slot starts on its target, so the initial row
        // appears without animation. Later slots start empty, and the effect below switches them
        // to the target so the unit animates in.
        var shown by remember { mutableStateOf(if (settled[0]) null else target) }
        LaunchedEffect(target) { shown = target }
        // The effect is keyed on emptiness and list size, so if units return or the count changes
        // before the delay ends, the pending trim is cancelled or restarted.
        LaunchedEffect(index >= units.size, units.size) {
            if (index >= units.size) {
                delay(IslandMotion.COMPACT_MS + 80L)
                // Trims every trailing empty slot at once, down to the current unit count, and
                // only if nothing has already shrunk it.
                if (linger[0] > units.size) {
                    linger[0] = units.size
                    trim.intValue++
                }
            }
        }
        // With a grow direction, the camera side follows its sign, and negative means the camera
        // is at the end. Otherwise before slots have the camera at their end and after slots have
        // it at their start.
        val cameraOnEnd = if (spec.growDirection != 0) spec.growDirection < 0 else before
        // The offset is half the slot width and is positive when the camera is at the end, so
        // units enter from the camera side and exit toward it.
        val towardCamera: (Int) -> Int = { if (cameraOnEnd) it / 2 else -it / 2 }
        // When growing from an edge, the horizontal slide is dropped and only fade and scale
        // remain.
        val edgeAnchored = spec.growDirection != 0
        // Two units of the same item morph with a light fade and a 0.9 scale. Units from different
        // sides, where neither side list holds the other's key, slide vertically, with the new
        // unit rising from below when its priority is lower; priority 5 to 2 enters from below
        // while the old unit exits upward. Any other change fades, scales from 0.5 and slides
        // toward the camera. Missing priorities count as 0, and the size change is clipped.
        AnimatedContent(
            targetState = shown,
            modifier = Modifier
                .animatePlacement(spec.growDirection == 0 && !before)
                .height(spec.cellSize),
            transitionSpec = {
                val from = initialState?.let { knownUnits[it] }
                val to = targetState?.let { knownUnits[it] }
                // Units from different sides trade places vertically.
                val swap = from != null && to != null &&
                    !to.sideKeys.contains(from.key) && !from.sideKeys.contains(to.key)
                val up = (to?.priority ?: 0) < (from?.priority ?: 0)
                val morph = from != null && to != null && from.itemKey == to.itemKey
                val transform = if (morph) {
                    (fadeIn(motionTween(240, 40)) +
                        scaleIn(IslandMotion.compactFloat(), initialScale = 0.9f)) togetherWith
                        (fadeOut(motionTween(180)) +
                            scaleOut(IslandMotion.compactFloat(), targetScale = 0.9f))
                } else if (swap) {
                    (fadeIn(IslandMotion.contentIn()) +
                        slideInVertically(IslandMotion.compactOffset) { if (up) it else -it }) togetherWith
                        (fadeOut(IslandMotion.contentOut()) +
                            slideOutVertically(IslandMotion.compactOffset) { if (up) -it else it })
                } else {
                    (fadeIn(motionTween(260, 60)) +
                        (if (edgeAnchored) EnterTransition.None
                        else slideInHorizontally(IslandMotion.compactOffset, towardCamera)) +
                        scaleIn(IslandMotion.compactFloat(), initialScale = 0.5f)) togetherWith
                        (fadeOut(motionTween(220)) +
                            (if (edgeAnchored) ExitTransition.None
                            else slideOutHorizontally(IslandMotion.compactOffset, towardCamera)) +
                            scaleOut(IslandMotion.compactFloat(), targetScale = 0.5f))
                }
                transform using SizeTransform(clip = true) { _, _ -> IslandMotion.compactSize }
            },
            contentAlignment = Alignment.Center,
            label = "compactSlot",
        ) { k ->
            val unit = k?.let { knownUnits[it] }
            // A null or unknown key draws nothing; the row layout gives zero-width slots no gap.
            if (unit != null) {
                // Keyed on the item, so the detector restarts when the slot shows a different
                // item; both gestures report the item key, not the cell key.
                val tap = Modifier.pointerInput(unit.itemKey) {
                    detectTapGestures(
                        onLongPress = { onCellLongPress(unit.itemKey) },
                        onTap = { onCellTap(unit.itemKey) },
                    )
                }
                if (unit.chipColor != null) {
                    Box(modifier = tap) {
                        // Neighbours are looked up in the current list. A unit that has already
                        // left gets index -1, so both sides read as unchipped and its pill keeps
                        // fully round ends while it exits.
                        val at = units.indexOfFirst { it.key == unit.key }
                        val prevChipped = at > 0 && units[at - 1].chipColor != null
                        val nextChipped = at >= 0 && units.getOrNull(at + 1)?.chipColor != null
                        // Before units are indexed away from the camera, so for them the next unit
                        // sits on the start side and the previous one on the end side; after units
                        // are the other way round.
                        ChipUnit(
                            color = unit.chipColor,
                            spec = spec,
                            startNeighbor = if (before) nextChipped else prevChipped,
                            endNeighbor = if (before) prevChipped else nextChipped,
                        ) {
                            unit.cells.forEach { entry ->
                                val fullBleed = entry.cell.key.endsWith(".art") ||
                                    entry.cell.key.endsWith(".avatar")
                                // Cells whose keys end in .art or .avatar fill the height with no
                                // minimum width or padding. Other cells get a square minimum and
                                // 4.dp side padding.
                                Box(
                                    modifier = Modifier.height(spec.cellSize).then(
                                        if (!fullBleed) {
                                            Modifier
                                                .defaultMinSize(minWidth = spec.cellSize)
                                                .padding(horizontal = 4.dp)
                                        } else {
                                            Modifier
                                        },
                                    ),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    entry.cell.content()
                                }
                            }
                        }
                    }
                } else {
                    Box(
                        modifier = tap
                            .height(spec.cellSize)
                            .defaultMinSize(minWidth = spec.cellSize),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Unchipped units never hold more than one cell, so only the first is
                        // drawn.
                        unit.cells[0].cell.content()
                    }
                }
            }
        }
    }

    // The SideEffect runs once the first composition is applied and marks the row settled, so
    // slots created after that animate in.
    Layout(
        content = {
            for (i in beforeSlots - 1 downTo 0) {
                // Keys tie each slot's remembered state to its side and index, so the shown
                // content survives changes in slot count. Before slots are emitted from the
                // highest index down, which puts before[0] next to the after slots.
                key("b$i") { Slot(true, i, before, lingerBefore) }
            }
            for (i in 0 until afterSlots) {
                key("a$i") { Slot(false, i, after, lingerAfter) }
            }
            SideEffect { settled[0] = true }
        },
        modifier = Modifier.height(spec.compactHeight),
        measurePolicy = CompactTemplateMeasurePolicy(
            spec, beforeCount, onSlack, bubbleExtent, onBaseWidth, onNeedLeft, sideBubble,
            beforeSlots, before, after
        ),
    )
}
