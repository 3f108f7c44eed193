/*
 * The island's queue visuals, in one file: the round stack bubble (up to three icons around its
 * centre), the overlapping tile row with its "+N" counter or dot, the count badge, the carousel
 * pill under the expanded island, the side bubble and its compact cell. Icons that leave a list
 * stay on screen, animating out, until their exit settles (rememberQueueEntries with
 * QueueExitWatcher); each entry keeps its transition state by icon key.
 */
package com.qualario.essentials.island.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.carousel.HorizontalMultiBrowseCarousel
import androidx.compose.material3.carousel.rememberCarouselState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import androidx.compose.ui.zIndex
import com.qualario.essentials.island.model.CompactCell
import com.qualario.essentials.island.model.QueueOverflow
import com.qualario.essentials.island.model.SideBubble
import com.qualario.essentials.island.model.StackIcon
import com.qualario.essentials.island.ui.components.LocalIslandBitmapFlat
import com.qualario.essentials.island.ui.components.LocalIslandIconColor
import com.qualario.essentials.island.ui.components.islandAccent
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.flow.first

private val QueueEnter: EnterTransition =
    scaleIn(animationSpec = IslandMotion.expressiveFastSpatial(), initialScale = 0.40f) +
        fadeIn(animationSpec = IslandMotion.expressiveFastEffects(), initialAlpha = 0f)

private val QueueExit: ExitTransition =
    scaleOut(animationSpec = IslandMotion.expressiveFastEffects(), targetScale = 0.60f) +
        fadeOut(animationSpec = IslandMotion.expressiveFastEffects(), targetAlpha = 0f)

private const val PILL_MAX_ICONS = 5
private const val BUBBLE_MAX_MINIS = 3

/**
 * Keeps a transition state per icon key so that removed icons stay in the list,
 * animating out, until their exit transition has finished.
 */
@Composable
private fun rememberQueueEntries(icons: List<StackIcon>): List<QueueEntry> {
    val states = remember { HashMap<Any, MutableTransitionState<Boolean>>() }
    val previousIcons = remember { mutableListOf<StackIcon>() }
    // A plain array rather than Compose state, so clearing it in SideEffect triggers no
    // recomposition.
    val firstComposition = remember { booleanArrayOf(true) }
    val exitBumper = remember { mutableIntStateOf(0) }
    // Read so that a finished exit animation triggers a recomposition.
    exitBumper.intValue

    val currentKeys = icons.map { it.key }.toHashSet()
    val leaving = mutableListOf<QueueEntry>()
    for (prev in previousIcons) {
        if (prev.key in currentKeys) continue
        val state = states[prev.key] ?: continue
        // A key that is idle and hidden has finished exiting, so its state is dropped and it is
        // not carried forward.
        if (state.isIdle && !state.currentState) {
            states.remove(prev.key)
            continue
        }
        state.targetState = false
        leaving += QueueEntry(
            icon = prev,
            visibility = state,
            leaving = true,
            onExited = remember { { exitBumper.intValue++ } },
        )
    }

    val entries = icons.map { icon ->
        val state = states.getOrPut(icon.key) {
            // Icons present on the first composition start visible and do not animate in; later
            // icons start hidden, and the true target set just below animates them in.
            MutableTransitionState(firstComposition[0])
        }
        state.targetState = true
        QueueEntry(icon = icon, visibility = state, leaving = false)
    }

    previousIcons.clear()
    // Leaving icons are kept here so the next composition checks them again until their exit
    // completes.
    previousIcons += icons + leaving.map { it.icon }

    SideEffect { firstComposition[0] = false }

    // Leaving entries come first, so they sit ahead of the current icons in the returned list.
    return leaving + entries
}

@Composable
private fun QueueExitWatcher(entry: QueueEntry) {
    if (!entry.leaving) return
    LaunchedEffect(entry.visibility) {
        // True only once the exit has settled at hidden; first suspends until then.
        snapshotFlow { entry.visibility.isIdle && !entry.visibility.currentState }
            .first { it }
        entry.onExited()
    }
}

const val OVERLAP_MAX = 3
private const val OVERFLOW_KEY = "queue_overflow"

private const val OVERLAP_STEP = 0.55f
private const val OVERFLOW_STEP = 0.85f

/**
 * Every icon leaves the same way, shrinking toward 60% scale while fading out, both on the
 * fast-effects spec.
 */

/**
 * Circular bubble showing up to three queued icons, each placed at an
 * animated slot around the centre inside a liquid-filled black circle.
 */
@Composable
fun IslandStackBubble(
    icons: List<StackIcon>,
    size: Dp,
    modifier: Modifier = Modifier,
    outlineColor: Color? = null,
    outlineThickness: Dp = 1.dp,
    bond: LiquidBond? = null,
) {
    // Places icon i of count on a circle of radius r, starting at the top and stepping clockwise,
    // since positive y points down. With count 3 and i 1 the angle is -π/2 + 2π/3 = π/6, giving
    // (0.866r, 0.5r). A lone icon sits at the centre.
    fun slot(count: Int, r: Dp, i: Int): Pair<Dp, Dp> {
        if (count <= 1) return 0.dp to 0.dp
        val angle = -PI / 2 + 2 * PI * i / count
        return (r * cos(angle).toFloat()) to (r * sin(angle).toFloat())
    }

    val shown = queueVisible(icons, 3)
    val count = shown.size
    // Icons shrink as more share the bubble: a 48dp bubble gives 29.76dp, 20.16dp or 17.28dp, and
    // a count of zero also takes the last size.
    val iconSize = when (count) {
        1 -> size * 0.62f
        2 -> size * 0.42f
        else -> size * 0.36f
    }
    // The ring radius depends only on the bubble size, not on how many icons there are.
    val r = size * 0.19f

    val liquid = rememberLiquidBody(LiquidSpec.Droplet, bond)
    Box(
        modifier = modifier
            .liquid(liquid)
            .size(size)
            .clip(CircleShape)
            .background(Color.Black)
            .islandOutline(outlineColor, outlineThickness, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        for (entry in rememberQueueEntries(shown)) {
            key(entry.icon.key) {
                QueueExitWatcher(entry)
                // Keeps the last slot so a leaving icon exits from where it was.
                val lastSlot = remember { arrayOfNulls<Pair<Dp, Dp>>(1) }
                // The slot follows the icon's position in the current list, so when one is removed
                // the rest spread out again.
                val index = shown.indexOfFirst { it.key == entry.icon.key }
                val target = if (index >= 0) {
                    slot(count, r, index).also { lastSlot[0] = it }
                } else {
                    // An entry that never got a slot leaves from the centre.
                    lastSlot[0] ?: (0.dp to 0.dp)
                }
                val x by animateDpAsState(target.first, IslandMotion.expressiveDefaultSpatial(), label = "bubbleX")
                val y by animateDpAsState(target.second, IslandMotion.expressiveDefaultSpatial(), label = "bubbleY")
                val s by animateDpAsState(iconSize, IslandMotion.expressiveDefaultSpatial(), label = "bubbleSize")
                // Each icon has its own droplet body, separate from the bubble's, which also takes
                // the caller's bond.
                val body = rememberLiquidBody(LiquidSpec.Droplet)
                AnimatedVisibility(
                    visibleState = entry.visibility,
                    modifier = Modifier.offset(x, y).liquid(body),
                    enter = QueueEnter,
                    exit = QueueExit
                ) {
                    Box(
                        modifier = Modifier.size(s),
                        contentAlignment = Alignment.Center
                    ) {
                        // The animated size is passed to the content so it can scale along with
                        // its box.
                        entry.icon.content(s)
                    }
                }
            }
        }
    }
}

// Offset of bubble [i] in a stack of [count] bubbles spread by [r]: centred for one, side by
// side for two, and a triangle (one on top, two below) for three or more.
private fun islandStackBubbleSlot(count: Int, r: Dp, i: Int): Pair<Dp, Dp> {
    // The lower pair sits 0.7 of the spread below centre, so the triangle is flatter than it is
    // tall; with r = 10dp the slots are (0, -10), (-10, 7) and (10, 7).
    val g = r * 0.7f
    return when (count) {
        1 -> 0.dp to 0.dp
        // Only indices 0 and 1 exist in this list, for the left and right bubbles.
        2 -> listOf(-r to 0.dp, r to 0.dp)[i]
        else -> listOf(0.dp to -r, -r to g, r to g)[i]
    }
}

// Dark circular badge showing the queue count.
@Composable
fun IslandQueueCount(
    count: Int,
    size: Dp,
    modifier: Modifier = Modifier,
    outlineColor: Color? = null,
    outlineThickness: Dp = 1.dp,
    /** Optional bond for the badge's liquid body. */
    bond: LiquidBond? = null,
) {
    // Liquid body of the badge, optionally bonded.
    val liquid = rememberLiquidBody(LiquidSpec.Droplet, bond)
    // Dark outlined circle with the counter centred on top.
    Box(
        modifier.liquid(liquid)
            .size(size)
            .clip(CircleShape)
            .background(Color.Black)
            .islandOutline(outlineColor, outlineThickness, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The counter takes 70% of the badge, leaving a margin inside the circle.
        QueueOverflowCounter(count, size * 0.7f)
    }
}

// Caps [icons] at [max]. When they don't fit, the hidden rest is replaced by a single overflow
// bubble (a `+N` counter or a dot), unless [overflow] is None. Returns [icons] unchanged when
// they fit.
private fun queueVisible(
    icons: List<StackIcon>,
    max: Int,
    overflow: QueueOverflow = QueueOverflow.Number,
): List<StackIcon> {
    if (icons.size <= max) return icons
    if (overflow == QueueOverflow.None) return icons.take(max)
    // One slot goes to the overflow bubble, so the result still holds exactly max items: for 5
    // icons with max 3, the head keeps 2 and the bubble counts 3 hidden. Here max must be at least
    // 1, since take rejects a negative count.
    val head = icons.take(max - 1)
    return head + queueOverflowIcon(icons.size - head.size, dot = overflow == QueueOverflow.Dot)
}

// Background for the overflow counter: the island icon colour (white when unset) darkened
// towards black.
@Composable
private fun overflowBackground(): Color =
    androidx.compose.ui.graphics.lerp(LocalIslandIconColor.current ?: Color.White, Color.Black, 0.65f)

// Synthetic bubble standing for the [hidden] icons: a `+N` counter, or a dot when [dot] is set.
private fun queueOverflowIcon(hidden: Int, dot: Boolean): StackIcon = StackIcon("queue_overflow") { size ->
    if (dot) QueueOverflowDot(size) else QueueOverflowCounter(hidden, size)
}

// Accent-coloured dot at 70% of [size].
@Composable
private fun QueueOverflowDot(size: Dp) {
    Box(Modifier.size(size * 0.7f).clip(CircleShape).background(islandAccent()))
}

@Composable
private fun QueueOverflowCounter(
    count: Int,
    size: Dp
) {
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(overflowBackground()),
        contentAlignment = Alignment.Center
    ) {
        // When the count rises, the new number slides in from below and the old one leaves upward;
        // when it falls, both directions reverse.
        AnimatedContent(
            targetState = count,
            transitionSpec = {
                val increasing = targetState > initialState
                (slideInVertically(IslandMotion.expressiveFastSpatial()) { fullHeight ->
                    if (increasing) fullHeight else -fullHeight
                } + fadeIn(IslandMotion.expressiveFastEffects()))
                    .togetherWith(
                    slideOutVertically(IslandMotion.expressiveFastEffects()) { fullHeight ->
                        if (increasing) -fullHeight else fullHeight
                    } + fadeOut(IslandMotion.expressiveFastEffects())
                )
            },
            label = "queueOverflow"
        ) { shownCount ->
            val twoDigits = shownCount > 9
            // Counts of 10 or more use a smaller font so two digits fit in the circle; at a size
            // of 40dp the text is 12.8dp instead of 16dp.
            val fraction = if (twoDigits) 0.32f else 0.4f
            Text(
                text = "+$shownCount",
                color = Color.White,
                fontSize = with(LocalDensity.current) { (size * fraction).toSp() },
                fontWeight = FontWeight.Bold,
                softWrap = false,
                maxLines = 1
            )
        }
    }
}

private fun dotBox(size: Dp): Dp = size * 0.42f

/**
 * The dot-indicator area: the dot box less an inset of 8% of [size].
 */
private fun dotBase(size: Dp): Dp = dotBox(size) - size * 0.08f

/**
 * Width occupied by up to [maxIcons] overlapping app icons of [size], each icon after the
 * first stepping 55% of [size]. With more than [maxIcons] apps under [QueueOverflow.Dot]
 * the width covers the first (maxIcons - 1) icons plus the dot area; under any other
 * overflow except [QueueOverflow.None] room for the overflow counter is added.
 */
fun stackOverlapWidth(
    count: Int,
    size: Dp,
    maxIcons: Int = OVERLAP_MAX,
    overflow: QueueOverflow = QueueOverflow.Number,
): Dp {
    val step = size * OVERLAP_STEP
    if (count > maxIcons && overflow == QueueOverflow.Dot) {
        // The dot goes where the last icon would start. With size 40dp and maxIcons 3, step is
        // 22dp and this is 62dp; adding dotBase (16.8 − 3.2 = 13.6dp) gives 75.6dp.
        val lastAppStart = if (maxIcons > 1) size + step * (maxIcons - 2) else 0.dp
        return dotBase(size) + lastAppStart
    }
    // A count of 0 or less still reserves one icon's width, and anything above maxIcons is capped.
    val shownSlots = count.coerceIn(1, maxIcons)
    val iconSpan = size + step * (shownSlots - 1)
    // Example: count 5, size 40dp, maxIcons 3 with Number overflow gives 40 + 44 + 12 = 96dp.
    val counterExtra = if (count > maxIcons && overflow != QueueOverflow.None) size * 0.3f else 0.dp
    return iconSpan + counterExtra
}

/**
 * Overlapping variant of [IslandStack]: the visible tiles sit in a tight overlap
 * inside a liquid body, and the container width animates to match the tile count.
 */
@Composable
fun IslandStackOverlap(
    icons: List<StackIcon>,
    size: Dp,
    modifier: Modifier = Modifier,
    outlineColor: Color? = null,
    outlineThickness: Dp = 1.dp,
    /** Optional bond handed to the stack's liquid body. */
    bond: LiquidBond? = null,
    /** Cap on the number of visible tiles, applied together with [overflow]. */
    maxIcons: Int = OVERLAP_MAX,
    overflow: QueueOverflow = QueueOverflow.Number,
) {
    // Only the tiles that fit the cap are drawn.
    val shown = queueVisible(icons, maxIcons, overflow)
    // The target uses icons.size rather than shown.size, so stackOverlapWidth applies maxIcons and
    // overflow itself; changes in count animate instead of snapping.
    val width by animateDpAsState(
        targetValue = stackOverlapWidth(icons.size, size, maxIcons, overflow),
        animationSpec = IslandMotion.expressiveDefaultSpatial(),
        label = "overlapWidth",
    )
    // The droplet body, with the optional bond, is attached to the outer Box by the liquid
    // modifier below.
    val liquid = rememberLiquidBody(LiquidSpec.Droplet, bond)
    // Remembered so the same field instance survives recomposition; only its reach is rewritten
    // each pass.
    val field = remember { LiquidField() }
    // Reach is 30% of the tile size in pixels, e.g. 40dp at density 2 gives 80px and a reach of
    // 24px.
    field.reach = with(LocalDensity.current) { size.toPx() } * 0.3f
    Box(
        modifier = modifier
            .liquid(liquid)
            .size(width, size),
        contentAlignment = Alignment.TopStart,
    ) {
        // Bridges are composed before the tiles and read the same field instance that is provided
        // below.
        LiquidBridges(field)
        CompositionLocalProvider(LocalLiquidField provides field) {
        // Constant z-order per index keeps the overlap stable.
        shown.forEachIndexed { i, icon ->
            // Ring colour: the outline colour if given, otherwise the island body colour.
            val ringColor = outlineColor ?: com.qualario.essentials.island.IslandChrome.BODY
            // Outlined tiles drop the inner margin so the icon sits concentric within the ring.
            val ring = if (outlineColor != null) 0.dp else 4.dp
            // With three tiles, indices 0, 1 and 2 get z of -2, -1 and 0 and x offsets of 2, 1 and
            // 0 overlap steps of the tile width.
            Box(
                modifier = Modifier
                    .size(size)
                    .zIndex(-(shown.lastIndex - i).toFloat())
                    .graphicsLayer {
                        // Right-most tile on top; older tiles tuck behind it.
                        translationX = (shown.lastIndex - i) * size.toPx() *
                            IslandMotion.TRAY_STACK_PRESET.overlapStep
                    },
                contentAlignment = Alignment.Center,
            ) {
                // The border is drawn before the padding, so the ring hugs the outer edge; without
                // an outline a 40dp tile gets a 32dp icon and 3.84dp content padding.
                Box(
                    modifier = Modifier
                        .then(
                            if (outlineColor != null)
                                Modifier.border(outlineThickness, ringColor, CircleShape)
                            else Modifier
                        )
                        .padding(ring),
                ) {
                    // The icon is clipped into a circle with a small inset inside.
                    com.qualario.essentials.island.tray.IslandTrayIcon(
                        icon = icon,
                        size = size - ring * 2,
                        shape = CircleShape,
                        contentPadding = maxOf(3.dp, (size - ring * 2) * 0.12f),
                    )
                }
            }
        }
        }
    }
}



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
    val rawStep = size * OVERLAP_STEP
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
                        presence = { presence },
                    )
                }
            val queueBody =
                rememberLiquidBody(
                    spec = LiquidSpec.Droplet,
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

/** Horizontal offset follows the animated x; a dot is centred vertically inside the larger box. */
private fun overlapOffset(
    x: Animatable<Dp, *>,
    isDot: Boolean,
    size: Dp,
    boxSize: Dp,
    density: Density,
): IntOffset {
    val shiftPx = density.run { x.value.roundToPx() }
    val dotOffset = if (isDot) {
        // Half the size difference centres the dot; a size of 40dp and a box of 24dp give an 8dp
        // shift before rounding to pixels.
        density.run { ((size - boxSize) / 2).roundToPx() }
    } else {
        0
    }
    return IntOffset(shiftPx, dotOffset)
}

/**
 * The state is read during drawing, so alpha changes redraw the ring.
 */
private fun ringAlphaValue(ringAlphaState: State<Float>): Float {
    return ringAlphaState.value
}

/** Draws the content, then a ring inset by half its stroke while the ring is visible. */
private fun ContentDrawScope.drawRing(ringColor: Color, ringAlphaState: State<Float>) {
    drawContent()
    if (ringAlphaValue(ringAlphaState) > 0f) {
        // The stroke is centred on the radius, so half its width is subtracted. At density 2, a
        // 100px box gives 50 - 2.5 = 47.5px.
        val ringStroke = 2.5.dp.toPx()
        drawCircle(
            color = ringColor.copy(alpha = ringAlphaValue(ringAlphaState)),
            radius = size.minDimension / 2f - ringStroke / 2f,
            style = Stroke(width = ringStroke)
        )
    }
}

// A pill holding a carousel of icons whose centered item follows the selected key.
@Composable
fun IslandStackPill(
    icons: List<StackIcon>,
    selectedKey: String?,
    iconSize: Dp,
    interactive: Boolean,
    modifier: Modifier = Modifier,
    outlineColor: Color? = null,
    outlineThickness: Dp = 1.dp,
    bond: LiquidBond? = null,
    onInteraction: () -> Unit = {},
) {
    val ringColor = islandAccent()
    val contentLiquid = rememberLiquidBody(
        bond = bond,
    )
    // Each slot is 8dp wider than the icon, so an iconSize of 24dp gives 32dp slots.
    val itemSize = iconSize + 8.dp
    val itemSpacing = 2.dp
    val carouselState = rememberCarouselState(itemCount = { icons.size })
    val context = LocalContext.current
    // This is -1 when selectedKey is null or matches no icon, and the scroll effect then does
    // nothing.
    val selectedIndex = icons.indexOfFirst { it.key == selectedKey }

    // Scroll to the selected icon when the key changes. The flag marks this scroll
    // as programmatic so the scroll listeners below ignore it.
    val programmatic = remember { booleanArrayOf(false) }
    // Because the effect is keyed only on selectedKey, a new key cancels a running scroll. The
    // finally block clears the flag even on that cancellation. If the icons change while the key
    // stays the same, no new scroll starts.
    LaunchedEffect(selectedKey) {
        if (selectedIndex >= 0) {
            programmatic[0] = true
            try {
                carouselState.animateScrollToItem(selectedIndex)
            } finally {
                programmatic[0] = false
            }
        }
    }

    // Give haptic feedback and report an interaction whenever the user scrolls
    // a different item into the center.
    LaunchedEffect(carouselState) {
        // Seeding with the current item makes the flow's first emission equal to it, so the first
        // composition gives no haptic.
        var lastCentered = carouselState.currentItem
        snapshotFlow { carouselState.currentItem }.collect { item ->
            if (item == lastCentered) return@collect
            // The tracker updates before the programmatic check, so the end of an animated scroll
            // is not later mistaken for a user change.
            lastCentered = item
            if (programmatic[0]) return@collect
            IslandHaptics.scrollTick(context)
            onInteraction()
        }
    }
    // A user-started scroll counts as an interaction.
    LaunchedEffect(carouselState) {
        // snapshotFlow emits only when the value changes, so onInteraction runs once at the start
        // of each user scroll, not once per frame.
        snapshotFlow { carouselState.isScrollInProgress }.collect { isScrolling ->
            if (isScrolling && !programmatic[0]) {
                onInteraction()
            }
        }
    }

    // The pill shows at most five icons; its width animates as the count changes.
    val visibleCount = icons.size.coerceAtMost(5)
    val itemFootprint = itemSize + itemSpacing
    // With 7 icons of 24dp, visibleCount is 5 and the footprint is 34dp, so slots take 170dp and
    // the target width is 182dp. The extra 12dp matches the carousel's 6dp horizontal padding on
    // each side.
    val slotsWidth = visibleCount * itemFootprint
    val carouselWidth by animateDpAsState(
        targetValue = slotsWidth + 12.dp,
        animationSpec = IslandMotion.expressiveDefaultSpatial(),
        label = "pillWidth",
    )
    Box(
        modifier = modifier
            .liquid(contentLiquid)
            .clip(CircleShape)
            .background(Color.Black)
            .islandOutline(outlineColor, outlineThickness, CircleShape)
            .animateContentSize(IslandMotion.compactSize)
            .padding(vertical = 5.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Small items at the edges can shrink down to 10dp and grow up to a full slot, so partial
        // neighbours peek in beside the centered icon.
        HorizontalMultiBrowseCarousel(
            state = carouselState,
            preferredItemWidth = itemSize,
            itemSpacing = itemSpacing,
            modifier = Modifier
                .width(carouselWidth)
                .height(itemSize),
            minSmallItemWidth = 10.dp,
            maxSmallItemWidth = itemSize,
            contentPadding = PaddingValues(horizontal = 6.dp),
        ) { index ->
            val icon = icons[index]
            // The ring's alpha follows this progress, so the selected ring fades in and out rather
            // than switching at once.
            val selectedProgress by animateFloatAsState(
                targetValue = if (icon.key == selectedKey) 1f else 0f,
                animationSpec = IslandMotion.float(),
                label = "stackSelected",
            )
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .maskClip(RoundedCornerShape(14.dp))
                    .maskBorder(BorderStroke(2.dp, ringColor.copy(alpha = selectedProgress)), RoundedCornerShape(14.dp))
                    .background(Color.White.copy(alpha = 0.08f))
                    .then(
                        if (interactive && icon.onSelect != null) {
                            // Keying on icon.key restarts the tap detector when a recycled slot
                            // shows a different icon.
                            Modifier.pointerInput(icon.key) {
                                // On a tap, the haptic fires first, then onInteraction, then the
                                // icon's own onSelect.
                                detectTapGestures {
                                    IslandHaptics.button(context)
                                    onInteraction()
                                    icon.onSelect?.invoke()
                                }
                            }
                        } else Modifier,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                CompositionLocalProvider(LocalIslandBitmapFlat provides true) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The content gets itemSize rather than iconSize, so it is sized to the
                        // whole slot.
                        icon.content(itemSize)
                    }
                }
            }
        }
    }
}

/** Reads the pill carousel's width state as a raw dp value. */
private fun islandStackPillCarouselWidth(carouselWidth: State<Dp>): Float = carouselWidth.value.value

/** Reads a pill page's selection fraction state. */
private fun islandStackPillSelected(selected: State<Float>): Float = selected.value

/**
 * The single-owner bubble: the owner's inline content in a circular frame when it has any,
 * otherwise its icons as an overlap or stacked bubble depending on [style].
 */
@Composable
fun IslandSideBubble(
    ownerKey: String?,
    bubbleFor: (String) -> SideBubble?,
    size: Dp,
    modifier: Modifier = Modifier,
    style: QueueStyle = QueueStyle.Stack,
    outlineColor: Color? = null,
    outlineThickness: Dp = 1.dp,
    maxIcons: Int = OVERLAP_MAX,
    overflow: QueueOverflow = QueueOverflow.Number
) {
    // Reserve the bubble slot's height; the bubble itself top-aligns within.
    Box(modifier = modifier.height(size), contentAlignment = Alignment.TopStart) {
        // The enter and exit run together. The new bubble grows from 0.7 scale and the old one
        // shrinks to 0.8. Because bubbleFor runs inside the content lambda, the bubble that is
        // leaving still resolves its own key during the transition.
        AnimatedContent(
            targetState = ownerKey,
            transitionSpec = {
                (fadeIn(IslandMotion.expressiveDefaultEffects()) + scaleIn(IslandMotion.expressiveFastSpatial(), initialScale = 0.7f))
                    .togetherWith(
                        fadeOut(IslandMotion.expressiveFastEffects()) + scaleOut(IslandMotion.expressiveFastEffects(), targetScale = 0.8f)
                    )
            },
            label = "sideBubble"
        ) { key ->
            val bubble = key?.let { bubbleFor(it) }
            // A null key, or a key for which bubbleFor returns null, draws nothing, so the slot
            // keeps its height but stays empty.
            if (bubble != null) {
                // The content is read into a local so that the null check below covers the call
                // that follows.
                val bubbleContent = bubble.content
                // Inline content always wins over icons, whatever the style is.
                if (bubbleContent != null) {
                    // Inline content is capped to the same circular badge frame the stacked bubble uses.
                    Box(
                        modifier = Modifier
                            .size(size)
                            .clip(CircleShape)
                            .background(Color.Black)
                            .islandOutline(color = outlineColor, thickness = outlineThickness, shape = CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        // The content gets 72% of the frame. For example, a 40dp frame passes
                        // 28.8dp, which leaves a margin inside the circle.
                        bubbleContent(size * 0.72f)
                    }
                } else if (style == QueueStyle.Overlap) {
                    // Only the overlap form uses maxIcons and overflow.
                    IslandStackOverlap(
                        icons = bubble.icons,
                        size = size,
                        outlineColor = outlineColor,
                        outlineThickness = outlineThickness,
                        maxIcons = maxIcons,
                        overflow = overflow
                    )
                } else {
                    // Every style other than Overlap lands here, including the default Stack, and
                    // this path ignores maxIcons and overflow.
                    IslandStackBubble(
                        icons = bubble.icons,
                        size = size,
                        outlineColor = outlineColor,
                        outlineThickness = outlineThickness
                    )
                }
            }
        }
    }
}

/**
 * A SideBubble rendered as a compact cell, used when the bubble is stacked inline with
 * other modules. The whole cell takes taps through a pointer input keyed on the bubble.
 */
fun inlineBubbleCell(bubble: SideBubble, overlap: Boolean): CompactCell =
    CompactCell("bubble.inline") {
        // Keying on the bubble restarts the gesture detector when a different bubble is passed, so
        // taps reach the current bubble's onTap.
        val tapMod = Modifier.pointerInput(bubble) {
            detectTapGestures(onTap = { bubble.onTap() })
        }
        // Content wins over icons, and the overlap flag only matters when content is null.
        bubble.content?.let { content ->
            // Custom content gets a black circular badge around it.
            Box(
                modifier = tapMod
                    .size(22.dp)
                    .clip(CircleShape)
                    .background(Color.Black),
                contentAlignment = Alignment.Center
            ) { content(16.dp) }
        } ?: if (overlap) {
            // Uses the same 22dp size as the content badge.
            IslandStackOverlap(bubble.icons, 22.dp, tapMod)
        } else {
            IslandStackBubble(
                icons = bubble.icons,
                size = 26.dp,
                modifier = tapMod
            )
        }
    }
