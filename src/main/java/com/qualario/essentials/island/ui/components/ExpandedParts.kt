/*
 * Lays out the expanded island around the camera cutout and draws its backgrounds. CameraRow and
 * cameraClearance read sizes from the scope's spec to keep content clear of the camera: one
 * sideways with a fixed-width spacer, the other downward as a top inset. ArtworkBackdrop and
 * accentGlow take that inset as the line above which they draw no gradient. ArtworkBackdrop gets
 * its blur by scaling the image down off the main thread with softened, then drawing it stretched.
 * ConnectedButtonRow lays out equal-width chips and sends each tap either to the item's action or
 * to a haptic warning.
 */
package com.qualario.essentials.island.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.qualario.essentials.island.model.IslandExpandedScope
import com.qualario.essentials.island.ui.IslandHaptics
import com.qualario.essentials.island.ui.IslandTextStyles
import com.qualario.essentials.island.ui.LocalIslandTextColor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

/**
 * A full-width row of compact height that reserves a slot of
 * `spec.cameraSlotWidth` for the camera; where the slot sits depends on the
 * grow direction.
 *
 * @param start Leading content, given the remaining width.
 * @param end Trailing content, aligned to the end (empty by default).
 */
@Composable
fun IslandExpandedScope.CameraRow(
    modifier: Modifier = Modifier,
    horizontalPadding: Dp = spec.expandedPadding,
    start: @Composable RowScope.() -> Unit,
    end: @Composable RowScope.() -> Unit = {},
) {
    // Every child is laid out in one band of compact height, so the camera spacer and the content
    // share a vertical centre.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(spec.compactHeight)
            .padding(horizontal = horizontalPadding, vertical = 0.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight makes this group take whatever width is left once the spacer and the
        // unweighted trailing group have been measured. Long leading content is squeezed here, not
        // pushed off the row.
        val items: @Composable RowScope.() -> Unit = {
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) { start() }
        }

        // No weight here, so the trailing group is only as wide as its content and is measured
        // before the leading group.
        val trailingItems: @Composable RowScope.() -> Unit = {
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                verticalAlignment = Alignment.CenterVertically
            ) { end() }
        }

        when {
            spec.growDirection > 0 -> { // camera slot first
                // With the spacer at the start, the leading content begins right after the camera
                // slot.
                Spacer(Modifier.width(spec.cameraSlotWidth))
                items()
                trailingItems()
            }
            spec.growDirection < 0 -> { // camera slot last
                items()
                trailingItems()
                // With the spacer at the end, the trailing content sits just before the camera
                // slot.
                Spacer(Modifier.width(spec.cameraSlotWidth))
            }
            else -> { // camera slot between leading and trailing content
                items()
                Spacer(Modifier.width(spec.cameraSlotWidth))
                // Both sides are weighted 1f, so they split the leftover width evenly and the slot
                // stays centred. For example, 300dp of inner width and a 100dp slot leave 100dp
                // for each side.
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                    verticalAlignment = Alignment.CenterVertically
                ) { end() }
            }
        }
    }
}

/**
 * Vertical clearance for content anchored at the top: the outset, the top
 * padding and a compact height, plus a small gap.
 */
val IslandExpandedScope.cameraClearance: Dp
    get() = spec.expandedOutset + spec.expandedTopPadding + spec.compactHeight + 8.dp

/**
 * A faint vertical accent glow toward the container's bottom edge, drawn only
 * below [clearTop].
 */
fun Modifier.accentGlow(color: Color, enabled: Boolean, clearTop: Dp): Modifier {
    // When disabled, the receiver is returned as it is, so no draw step is added.
    if (!enabled) return this
    return drawBehind {
        // Below [clearTop] only, so the glow never bleeds over the content above.
        val clear = clearTop.toPx().coerceAtMost(size.height)
        // If clearTop reaches or passes the height, clear is capped to the height and the band is
        // empty. For example, a 120px box with clearTop of 150px gives a zero-height band, so
        // nothing is drawn.
        if (size.height - clear <= 0f) return@drawBehind
        // startY and endY match the band, so the stops are fractions of the band: transparent at
        // clear, 25% alpha at 55% of the way down, about 51% at the bottom edge.
        drawRect(
            brush = Brush.verticalGradient(
                0f to Color.Transparent,
                0.55f to color.copy(alpha = 0.25f),
                1f to color.copy(alpha = 0.51f),
                startY = clear,
                endY = size.height
            ),
            topLeft = Offset(0f, clear),
            size = Size(size.width, size.height - clear)
        )
    }
}

/**
 * A row of connected chips: the outer ends are rounded by half of [height],
 * the inner corners only slightly.
 */
@Composable
fun ConnectedButtonRow(
    items: List<ConnectedItem>,
    height: Dp,
    modifier: Modifier = Modifier,
    container: Color = Color.White.copy(alpha = 0.14f),
) {
    val context = LocalContext.current
    // Half the height gives pill-shaped ends. For example, a 48dp row gets 24dp outer radii.
    val outer = height / 2
    val inner = 4.dp
    Row(
        modifier = modifier.fillMaxWidth().height(height),
        horizontalArrangement = Arrangement.spacedBy(4.dp),

        verticalAlignment = Alignment.Top
    ) {
        items.forEachIndexed { index, item ->
            val shape = when {
                // RoundedCornerShape takes topStart, topEnd, bottomEnd and bottomStart in that
                // order. So the first chip is rounded on its start side, the last on its end side,
                // and a lone chip on all four corners.
                items.size == 1 -> RoundedCornerShape(outer)
                index == 0 -> RoundedCornerShape(outer, inner, inner, outer)
                index == items.lastIndex -> RoundedCornerShape(inner, outer, outer, inner)
                else -> RoundedCornerShape(inner)
            }
            // A disabled chip is dimmed but still takes clicks, which then give a wiggle instead
            // of running onClick.
            val alpha = if (item.enabled) 1f else 0.6f
            // Inside the loop, remembered values belong to the call position, so each index keeps
            // its own interaction source.
            val interaction = remember { MutableInteractionSource() }
            val rippleEffect = ripple(color = Color.White)
            // Keyed on item and context, so a new item gets a new lambda that reads its own
            // enabled flag and onClick.
            val onClick = remember(item, context) {
                {
                    if (item.enabled) {
                        IslandHaptics.button(context)
                        item.onClick()
                    } else {
                        IslandHaptics.wiggle(context)
                    }
                }
            }
            // Equal weights give every chip the same width. Clipping comes before background and
            // clickable, so the fill and the ripple both follow the chip's shape.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(height)
                    .clip(shape)
                    .alpha(alpha)
                    .background(item.container ?: container)
                    .clickable(
                        interactionSource = interaction,
                        indication = rippleEffect,
                        onClick = onClick
                    ),
                contentAlignment = Alignment.Center
            ) {
                // A tinted chip clears the inherited icon and text colors
                // for its content.
                if (item.container != null) {
                    CompositionLocalProvider(
                        LocalIslandIconColor provides null,
                        LocalIslandTextColor provides null
                    ) {
                        item.content()
                    }
                } else {
                    item.content()
                }
            }
        }
    }
}

/** Content helper: a labelled text cell for a [ConnectedButtonRow] button. */
@Composable
fun ConnectedTextLabel(text: String) {
    // Kept to one line and ellipsized, since the chip height is fixed by the row.
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = 8.dp),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = IslandTextStyles.line
    )
}

/**
 * Full-bleed softened artwork behind the expanded content, covered by a black
 * scrim that is solid down to [cameraClearance] and eases to clear toward the
 * bottom. The blur comes from drawing a small downscaled copy stretched.
 */
@Composable
fun IslandExpandedScope.ArtworkBackdrop(
    image: ImageBitmap?,
    modifier: Modifier = Modifier,
) {
    // With no image, the composable returns at once, so neither the artwork nor the black scrim is
    // drawn.
    if (image == null) return
    val clearTop = cameraClearance
    // The state starts as null and reruns whenever image changes. The scaling runs on
    // Dispatchers.Default, so composition is not blocked by it.
    val soft by produceState<ImageBitmap?>(null, image) {
        value = withContext(Dispatchers.Default) {
            // Any exception from the conversion or scaling becomes null, which leaves only the
            // scrim on screen.
            runCatching { softened(image.asAndroidBitmap()) }.getOrNull()?.asImageBitmap()
        }
    }
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // Until the softened bitmap is ready, or if it failed, only the scrim box below is shown.
        soft?.let {
            Image(
                bitmap = it,
                contentDescription = null,
                // Slightly over-scan the bitmap so its soft edges stay outside
                // the visible area.
                modifier = Modifier
                    .matchParentSize()
                    .graphicsLayer { scaleX = 1.08f; scaleY = 1.08f }
                    .alpha(0.67f),
                contentScale = ContentScale.Crop,
                filterQuality = FilterQuality.Medium
            )
        }
        Box(
            modifier = Modifier
                .matchParentSize()
                // Solid black down to the clearance, then a scrim easing from
                // black to clear toward the bottom.
                .drawBehind {
                    // Capped to the height, so the solid block and the gradient band never reach
                    // past the box.
                    val clear = clearTop.toPx().coerceAtMost(size.height)
                    // The solid block goes one pixel past clear, so it overlaps the top of the
                    // gradient and leaves no gap between them. It is still capped at the box
                    // height.
                    drawRect(
                        color = Color.Black,
                        size = Size(size.width, (clear + 1f).coerceAtMost(size.height))
                    )
                    drawRect(
                        brush = Brush.verticalGradient(
                            0f to Color.Black,
                            0.50f to Color.Black.copy(alpha = 0.59f),
                            1f to Color.Transparent,
                            startY = clear,
                            endY = size.height
                        ),
                        topLeft = Offset(0f, clear),
                        size = Size(size.width, size.height - clear)
                    )
                }
        )
    }
}

/** Two-step downscale to a small thumbnail; drawn stretched, it reads as a soft blur. */
private fun softened(source: Bitmap): Bitmap {
    // A hardware-backed bitmap is copied to a software ARGB_8888 bitmap before scaling. Other
    // configs are used as they are.
    val src = if (source.config == Bitmap.Config.HARDWARE) {
        source.copy(Bitmap.Config.ARGB_8888, false)
    } else source
    // The thumbnail width is fixed at 28px, so the blur strength depends on the displayed size,
    // not the source size.
    val w = 28
    // The height keeps the aspect ratio, with a floor of 8. For example, 512x512 gives 28, and
    // 1000x200 gives 5.6, which rounds to 6 and is raised to 8.
    val h = ((src.height * w).toFloat() / src.width).roundToInt().coerceAtLeast(8)
    // The first pass scales to twice the final size, for example 56x16, then the second pass
    // halves it to 28x8. Both passes use filtering.
    return Bitmap.createScaledBitmap(Bitmap.createScaledBitmap(src, w * 2, h * 2, true), w, h, true) // two-step downscale
}
