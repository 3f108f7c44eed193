/*
 * Shows a string as a row of per-character slots, each of which rolls vertically with a fade when
 * its character changes, like an odometer. A remembered DirectionTracker is given the new text on
 * every composition, and its Boolean result decides whether changed glyphs enter from above or
 * below. Slots are keyed by their distance from the end of the string.
 */
package com.qualario.essentials.island.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.IntOffset

import com.qualario.essentials.island.ui.IslandTextStyles
import com.qualario.essentials.island.ui.motionSpring

@Composable
fun RollingText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = IslandTextStyles.compact
) {
    // Remembers the previous text to decide which way the characters roll.
    val tracker = remember { DirectionTracker() }
    val isRollingDown = tracker.update(text)

    // clipToBounds hides glyphs while they slide past the row's top or bottom edge.
    Row(
        modifier = modifier.clipToBounds(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        text.forEachIndexed { index, char ->
            // Counting from the end keeps keys aligned from the right as the text grows.
            val key = text.length - index
            // Example: going from "9" to "10", the '9' slot (key 1) becomes '0' and rolls. The '1'
            // gets the new key 2, so it is created fresh instead of shifting the existing slot.
            key(key) {
                // A slot animates only when its own character changes. A slot created under a new
                // key shows its first character without a transition.
                AnimatedContent(
                    targetState = char,
                    transitionSpec = {
                        val spec = motionSpring<IntOffset>(0.8f, 500f)
                        (if (isRollingDown) {
                            // Roll down: incoming from top, outgoing to bottom.
                            slideInVertically(spec) { height -> -height } + fadeIn() togetherWith
                                slideOutVertically(spec) { height -> height } + fadeOut()
                        } else {
                            // Roll up: incoming from bottom, outgoing to top.
                            slideInVertically(spec) { height -> height } + fadeIn() togetherWith
                                slideOutVertically(spec) { height -> -height } + fadeOut()
                        }) using SizeTransform(
                            clip = true,
                        )
                    },
                    label = "roll"
                ) { targetChar ->
                    Text(text = targetChar.toString(), style = style)
                }
            }
        }
    }
}
