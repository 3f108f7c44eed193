/*
 * Renders one kaomoji cell for a lazy grid: a fixed-height rounded tile that shows the kaomoji on
 * one line. On tap it passes the kaomoji's text to the selection callback, then fires haptic
 * feedback. The tile's own interaction source tracks whether it is pressed, and that state drives
 * the background colour.
 */
package com.qualario.essentials.ui.ime

import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Items are read by grid index, so the index must lie within items or the lookup throws.
 */
internal class KaomojiGridItem(
    private val items: List<KaomojiObject>,
    private val keyRoundness: Dp,
    private val onKaomojiSelected: (String) -> Unit,
    private val isHapticsEnabled: Boolean,
    private val view: View,
    private val hapticStrength: Float
) {
    @Composable
    fun invoke(scope: LazyGridItemScope, index: Int) {
        val kaomoji = items[index]
        // Remembered per cell, so the same source feeds both the clickable and the pressed-state
        // collector across recompositions.
        val interactionSource = remember { MutableInteractionSource() }
        // Becomes true while a press is in progress, which recomposes the cell to swap colours.
        val isPressed by interactionSource.collectIsPressedAsState()
        // Pressed feedback comes from the background colour, as the click has no indication
        val backgroundColor = if (isPressed) {
            MaterialTheme.colorScheme.surfaceContainerHighest
        } else {
            MaterialTheme.colorScheme.surfaceContainerLow
        }

        // Clip comes before background, so the colour fills only the rounded shape; padding comes
        // last, so it narrows the text area without shrinking the tappable tile.
        Box(
            modifier = Modifier
                .height(48.dp)
                .clip(RoundedCornerShape(keyRoundness))
                .background(backgroundColor)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = {
                        onKaomojiSelected(kaomoji.value)
                        performHaptic(isHapticsEnabled, view, hapticStrength)
                    },
                )
                .padding(horizontal = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            // One line keeps long kaomoji from wrapping inside the fixed 48 dp height.
            Text(
                text = kaomoji.value,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 16.sp,
                textAlign = TextAlign.Center,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
