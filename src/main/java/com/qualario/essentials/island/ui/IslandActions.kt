/*
 * Declares the host callbacks that the island UI calls; tap, dismiss and advance return a Boolean,
 * and compactGestures stays CompactGestures.None unless an implementation overrides it.
 */
package com.qualario.essentials.island.ui

import com.qualario.essentials.island.gestures.CompactGestures

/**
 * Callbacks from the island UI to its host.
 */
interface IslandActions {
    fun onTap(itemKey: String): Boolean
    fun onDismiss(): Boolean
    fun onAdvance(): Boolean
    fun onLongPress(itemKey: String)
    fun onOpenFocused()
    fun onCollapse()
    fun onInteraction()
    fun onTextInputChanged(active: Boolean)
    /** Gestures for the compact island; none by default. */
    val compactGestures: CompactGestures get() = CompactGestures.None
}
