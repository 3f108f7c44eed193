/*
 * Draws a side bubble for a single owner that is chosen by a nullable key and looked up through
 * the caller's bubbleFor function. A box of fixed height top-aligns an animated swap keyed on that
 * owner. When the key changes, the old bubble fades and shrinks out while the new one fades and
 * grows in. Each resolved bubble takes one of three forms: inline content in a black circular
 * frame, an overlapping icon row, or a stacked icon bubble.
 */
package com.qualario.essentials.island.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.qualario.essentials.island.model.QueueOverflow
import com.qualario.essentials.island.model.SideBubble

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
    maxIcons: Int = 3,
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
