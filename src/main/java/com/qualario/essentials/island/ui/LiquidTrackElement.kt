/*
 * Builds LiquidTrackNode instances bound to a body and rebinds an existing node to a new body.
 */
package com.qualario.essentials.island.ui

import androidx.compose.ui.node.ModifierNodeElement

// Modifier element that reports its layout's size and root position to a liquid body.
internal class LiquidTrackElement(val body: LiquidBody) :
    ModifierNodeElement<LiquidTrackNode>() {
    override fun create() = LiquidTrackNode(body)
    override fun update(node: LiquidTrackNode) {
        node.body = body
    }

    /**
     * Compared by body identity, so an element with the same body instance skips update.
     */
    override fun equals(other: Any?) = other is LiquidTrackElement && other.body === body
    override fun hashCode() = body.hashCode()
}
