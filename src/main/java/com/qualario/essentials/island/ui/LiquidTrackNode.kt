/*
 * Reports the layout's size and root position to its body on every positioning pass, and releases
 * the body when the node detaches.
 */
package com.qualario.essentials.island.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.node.GlobalPositionAwareModifierNode

/**
 * body is var so update can swap it without recreating the node.
 */
internal class LiquidTrackNode(var body: LiquidBody) : Modifier.Node(),
    GlobalPositionAwareModifierNode {
    override fun onGloballyPositioned(coordinates: LayoutCoordinates) {
        body.observe(coordinates.size, coordinates.positionInRoot())
    }

    override fun onDetach() = body.release()
}
