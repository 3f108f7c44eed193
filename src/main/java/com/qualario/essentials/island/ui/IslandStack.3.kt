/*
 * Positions and draws the bubbles of an island icon stack, including an overflow bubble for icons
 * that do not fit. queueVisible trims the icon list to a maximum and appends a synthetic StackIcon
 * that draws either a counter or an accent dot. islandStackBubbleSlot gives each of up to three
 * bubbles its offset around the stack centre. IslandQueueCount draws the same counter on its own
 * dark circular badge, with an optional outline and liquid body.
 */
package com.qualario.essentials.island.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.qualario.essentials.island.model.QueueOverflow
import com.qualario.essentials.island.model.StackIcon
import com.qualario.essentials.island.ui.components.LocalIslandIconColor
import com.qualario.essentials.island.ui.components.islandAccent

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
    val liquid = rememberLiquidBody(LiquidSpec.droplet, bond)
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
