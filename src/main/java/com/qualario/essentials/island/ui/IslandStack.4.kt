/*
 * Draws a circular "+N" badge for queued items beyond the visible icons and computes how wide a
 * row of overlapping app icons is. The badge animates each count change with a vertical slide and
 * fade. stackOverlapWidth relies on dotBox and dotBase for the dot-style overflow, so all of its
 * widths scale linearly with the icon size.
 */
package com.qualario.essentials.island.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.qualario.essentials.island.model.QueueOverflow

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
            val between9and12 = shownCount > 9
            // Counts of 10 or more use a smaller font so two digits fit in the circle; at a size
            // of 40dp the text is 12.8dp instead of 16dp.
            val fraction = if (between9and12) 0.32f else 0.4f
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
    maxIcons: Int = 3,
    overflow: QueueOverflow = QueueOverflow.Number,
): Dp {
    val step = size * 0.55f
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
