/*
 * Draws a row of overlapping circular icon tiles inside an animated liquid body, with the
 * container width easing toward a target derived from the full icon count, the cap and the
 * overflow mode. Tiles come from queueVisible, so only the capped subset is composed. One
 * LiquidField is shared by the bridge layer and every tile through LocalLiquidField, and its reach
 * follows the tile size.
 */
package com.qualario.essentials.island.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.qualario.essentials.island.model.QueueOverflow
import com.qualario.essentials.island.model.StackIcon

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
    maxIcons: Int = 3,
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
    val liquid = rememberLiquidBody(LiquidSpec.droplet, bond)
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
