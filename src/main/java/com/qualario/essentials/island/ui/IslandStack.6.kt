/*
 * Draws the island's stack of overlapping icons, and keeps icons that were removed on screen until
 * their exit animation ends. rememberQueueEntries turns the incoming icon list into QueueEntry
 * objects that survive recomposition. It also appends entries that are leaving and drops those
 * whose exit has completed. islandStackOverlapContent goes through those entries, each under its
 * icon key. For each one it works out a target x from its index and the overflow mode, slides an
 * Animatable toward that x, attaches a liquid body whose bond fades with presence, and draws a
 * black chip with an optional tap handler and a highlight ring.
 */
package com.qualario.essentials.island.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.qualario.essentials.island.model.QueueOverflow
import com.qualario.essentials.island.model.StackIcon
import com.qualario.essentials.island.ui.components.islandAccent

// Icon in the overlap stack together with its visibility state. Leaving
// entries stay in the list until their exit animation has finished.
private data class QueueEntry(val icon: StackIcon, val visibility: MutableTransitionState<Boolean>, val leaving: Boolean = false)

/**
 * Entries grow from half size while fading in, and shrink to 0.6 while fading out.
 */
private val QueueEnter: EnterTransition =
    scaleIn(IslandMotion.expressiveFastSpatial(), 0.5f) + fadeIn(IslandMotion.expressiveFastEffects())
private val QueueExit: ExitTransition =
    scaleOut(IslandMotion.expressiveFastEffects(), 0.6f) + fadeOut(IslandMotion.expressiveFastEffects())

// Overlapping icon strip; each icon sits in a black circular chip.
@Composable
private fun islandStackOverlapContent(
    shown: List<StackIcon>,
    size: Dp,
    icons: List<StackIcon>,
    maxIcons: Int,
    overflow: QueueOverflow,
    outlineColor: Color,
    outlineThickness: Dp,
) {
    // Render reversed so the last icon paints first (underneath) and each
    // earlier icon overlaps it.
    val rendered = shown.asReversed()
    // Horizontal step between overlapping icons.
    val rawStep = size * 0.55f
    // Extra offset for real icons while an overflow slot is shown.
    val inflate = size * 0.3f
    // Key each slot to its icon so its composition survives reordering and
    // the removal of leaving entries.
    for (queueEntry in rememberQueueEntries(rendered)) {
        key(queueEntry.icon.key) {
            QueueExitWatcher(queueEntry)
            val currentDisplayX = remember { arrayOf(0.dp) }

            // Index among the currently shown icons; -1 once the entry is leaving.
            val renderedIndex = rendered.indexOfFirst { it.key == queueEntry.icon.key }
            val isLive = renderedIndex >= 0
            val numIcons = icons.size
            // When icons exceed maxIcons and overflow is not None, every real icon shifts right by
            // inflate. With size 40dp, index 2 sits at 22·2 + 12 = 56dp.
            val padOffset =
                if (numIcons > maxIcons && overflow != QueueOverflow.None && queueEntry.icon.key != "queue_overflow") {
                    inflate
                } else 0.dp
            val dotOverflow =
                icons.size > maxIcons && overflow == QueueOverflow.Dot
            val isDotSlot = dotOverflow && queueEntry.icon.key == "queue_overflow"
            // With a dot overflow the dot sits at 0 and the icons follow from
            // dotBase; leaving entries head for the middle of the strip.
            val targetX =
                if (isLive) {
                    (if (dotOverflow) {
                        // The index minus one places rendered index 1 exactly at dotBase. Index 3
                        // sits two steps (44dp at size 40dp) beyond it.
                        if (isDotSlot) 0.dp else dotBase(size) + rawStep * (renderedIndex - 1)
                    } else {
                        rawStep * renderedIndex + padOffset
                    }).also { currentDisplayX[0] = it }
                } else {
                    // rendered holds only live icons. With 3 of them and a 22dp step, a leaving
                    // entry drifts to 22dp.
                    rawStep * (rendered.size - 1) / 2
                }

            // Start at the target while visible; otherwise start one step left
            // of the entry's index.
            val startTarget = remember {
                // Precedence makes this rawStep times max(renderedIndex − 1, 0). A new entry at
                // index 3 therefore starts at 44dp and slides to 66dp. It is computed only on the
                // entry's first composition.
                if (queueEntry.visibility.currentState) targetX else rawStep * (renderedIndex - 1).coerceAtLeast(0)
            }
            val animatedOffsetX = remember {
                Animatable(startTarget, Dp.VectorConverter)
            }

            // A change of targetX cancels the running animation and restarts from the current
            // value, so an icon that is moved mid-slide doesn't jump.
            LaunchedEffect(targetX) {
                animatedOffsetX.animateTo(targetX, IslandMotion.expressiveDefaultSpatial())
            }

            // Presence fades the liquid bond out as the entry leaves.
            val presence by animateFloatAsState(
                targetValue = if (isLive) 1f else 0f,
                animationSpec = IslandMotion.expressiveFastEffects(),
                label = "overlapPresence"
            )
            // The bond is built once per key. Its lambda reads the delegated presence each time it
            // is called, so it still follows the live animated value.
            val queueBond =
                remember {
                    LiquidBond(
                        "overlap_${queueEntry.icon.key}",
                        presenceProvider = { presence },
                    )
                }
            val queueBody =
                rememberLiquidBody(
                    spec = LiquidSpec.droplet,
                    bond = queueBond,
                )
            // The overflow dot uses a smaller box.
            val boxSize = if (isDotSlot) dotBox(size) else size

            // The shared MutableTransitionState drives enter and exit here. It is the same state
            // that rememberQueueEntries polls to decide when a leaving entry can be dropped.
            AnimatedVisibility(
                visibleState = queueEntry.visibility,
                enter = QueueEnter,
                exit = QueueExit,
                // Animated x offset, so remaining icons slide to their new
                // positions after a sibling exits.
                modifier = Modifier
                    .offset {
                        // The smaller dot box is centred inside the full size square by offsetting
                        // it on both axes.
                        val inset = if (isDotSlot) ((size - boxSize) / 2).roundToPx() else 0
                        IntOffset(animatedOffsetX.value.roundToPx() + inset, inset)
                    }
                    .liquid(queueBody),
            ) {
                val ringColor = islandAccent()
                val ringAlpha by animateFloatAsState(
                    targetValue = if (queueEntry.icon.highlight) 1f else 0f,
                    animationSpec = IslandMotion.expressiveDefaultEffects(),
                    label = "overlapRing",
                )

                // Black outlined circle; tappable while the icon has an
                // onSelect and isn't leaving, with a highlight ring on top.
                val overlapBox = Modifier
                    .size(boxSize)
                    .clip(CircleShape)
                    .background(Color.Black)
                    .islandOutline(outlineColor, outlineThickness, CircleShape)
                    .let {
                        // The tap handler is attached only when onSelect exists and the entry is
                        // not leaving. It fires on the first press down, even if that press was
                        // already consumed, rather than on release.
                        if (queueEntry.icon.onSelect == null || queueEntry.leaving) it
                        else it.pointerInput(queueEntry.icon.key) {
                            awaitEachGesture {
                                awaitFirstDown(requireUnconsumed = false)
                                queueEntry.icon.onSelect?.invoke()
                            }
                        }
                    }
                    .drawWithContent {
                        drawContent()
                        val a = ringAlpha
                        // Ring drawing is skipped while alpha is effectively zero. The radius is
                        // inset by half the stroke so the whole ring stays inside the clipped
                        // circle.
                        if (a > 0.01f) {
                            val sw = 1.5.dp.toPx()
                            drawCircle(
                                color = ringColor.copy(alpha = a),
                                radius = this.size.minDimension / 2f - sw / 2f,
                                style = androidx.compose.ui.graphics.drawscope.Stroke(
                                    width = sw
                                ),
                            )
                        }
                    }
                Box(modifier = overlapBox, contentAlignment = Alignment.Center) {
                    // Icon content at 72% of the box.
                    val inner = boxSize * 0.72f
                    Box(modifier = Modifier.size(inner), contentAlignment = Alignment.Center) {
                        // The icon's content receives the inner size, so it can scale itself to
                        // 72% of the chip.
                        queueEntry.icon.content(inner)
                    }
                }
            }

        }
    }
}

@Composable
private fun rememberQueueEntries(icons: List<StackIcon>): List<QueueEntry> {
    // The map holds every entry by key, not only leaving ones. This is what gives each icon the
    // same transition state across recompositions.
    val keptLeaving = remember { mutableMapOf<String, QueueEntry>() }
    val entries =
        icons.mapTo(ArrayList(icons.size)) { icon ->
            keptLeaving.getOrPut(icon.key) {
                // A new entry starts hidden with target visible, so AnimatedVisibility plays
                // QueueEnter. Because current and target differ, it is not idle and can't be
                // mistaken for a finished exit.
                QueueEntry(icon, MutableTransitionState(false).apply { targetState = true })
            }
        }

    // Include icons that are leaving but not yet gone so their exit animation
    // plays out before they're removed from the row.
    val currentKeys = icons.mapTo(HashSet()) { it.key }
    // Keys missing from the input get target false and are appended after the live entries. The
    // copy shares the same visibility object, so the exit it runs is the one checked below.
    keptLeaving.forEach { (k, entry) ->
        if (k !in currentKeys) {
            entry.visibility.targetState = false
            entries.add(entry.copy(leaving = true))
        }
    }
    if (keptLeaving.isNotEmpty()) {
        // An entry counts as finished only when it is idle and invisible, meaning its exit has
        // completed. The key set comes from a new filtered map, so removing keys from keptLeaving
        // below is fine.
        val finished = keptLeaving.filterValues { it.visibility.isIdle && !it.visibility.currentState }.keys
        finished.forEach { key ->
            entries.removeIf { it.icon.key == key && it.visibility.isIdle }
            keptLeaving.remove(key)
        }
    }
    return entries
}
