/*
 * Wraps a SideBubble as a compact cell whose body draws one of three renderings, all sharing one
 * tap modifier: custom content inside a 22dp badge, overlapping icons at 22dp, or a stacked icon
 * bubble at 26dp.
 */
package com.qualario.essentials.island.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.qualario.essentials.island.model.CompactCell
import com.qualario.essentials.island.model.SideBubble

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
