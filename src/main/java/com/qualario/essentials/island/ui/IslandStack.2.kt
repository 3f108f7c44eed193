/*
 * Draws a round black bubble holding a small queue of icons spread evenly around its centre. The
 * incoming icons are narrowed by queueVisible to at most three. Each entry from
 * rememberQueueEntries is keyed by its icon key, so its animation state follows that icon as
 * others come and go. Position and size animate toward targets computed from the current count.
 * The bubble and each icon also carry their own liquid body.
 */
package com.qualario.essentials.island.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.qualario.essentials.island.model.StackIcon
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Every icon leaves the same way, shrinking toward 60% scale while fading out, both on the
 * fast-effects spec.
 */
private val QueueExit: ExitTransition =
    scaleOut(IslandMotion.expressiveFastEffects(), 0.6f) +
            fadeOut(IslandMotion.expressiveFastEffects())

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

    val liquid = rememberLiquidBody(LiquidSpec.droplet, bond)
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
                val body = rememberLiquidBody(LiquidSpec.droplet)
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
