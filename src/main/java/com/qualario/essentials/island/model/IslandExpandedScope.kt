/*
 * What an expanded card can read and ask of the island that hosts it: the layout spec, the accent,
 * whether it is the card on show, and requests to stay open, collapse, take text input or open
 * the item's app.
 */
package com.qualario.essentials.island.model

import androidx.compose.ui.graphics.Color
import com.qualario.essentials.island.ui.IslandLayoutSpec

interface IslandExpandedScope {
    val spec: IslandLayoutSpec
    val accent: Color
    /** True while this card is the focused, expanded one. */
    val current: Boolean
    /** Restarts the island's idle timer, so the card stays open. */
    fun keepAlive()
    fun collapse()
    /** Makes the island's window focusable while a text field of the card is active. */
    fun setTextInput(active: Boolean)
    fun openApp()
}
