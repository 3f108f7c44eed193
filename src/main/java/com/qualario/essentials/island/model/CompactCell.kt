/*
 * One cell of an item's compact form: a stable key (the layout engine and the slot animation
 * follow cells by it) and the composable that draws it. A soloOnly cell is shown only while its
 * item is the only one on the island.
 */
package com.qualario.essentials.island.model

import androidx.compose.runtime.Composable

class CompactCell(
    val key: String,
    val soloOnly: Boolean = false,
    val content: @Composable () -> Unit
)
