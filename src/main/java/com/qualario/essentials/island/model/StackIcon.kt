/*
 * One icon of a queue or a side bubble: a key, the composable that draws it at a given size, and
 * what a tap on it selects. highlight marks the icon of the item on show.
 */
package com.qualario.essentials.island.model

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

class StackIcon(
    val key: String,
    val onSelect: (() -> Unit)? = null,
    val highlight: Boolean = false,
    val content: @Composable (Dp) -> Unit
)
