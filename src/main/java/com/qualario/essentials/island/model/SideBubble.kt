/*
 * A round bubble beside the island for an item that is not on show: its icons (or its own
 * content), what a tap opens.
 */
package com.qualario.essentials.island.model

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

class SideBubble(
    val icons: List<StackIcon> = emptyList(),
    val content: (@Composable (Dp) -> Unit)? = null,
    val onOpen: () -> Unit
) {
    /** A tap on the bubble: the same as [onOpen]. */
    val onTap: () -> Unit get() = onOpen
}
