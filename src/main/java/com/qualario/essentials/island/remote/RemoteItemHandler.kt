/*
 * Declares what a host of remote island items must provide, with most operations addressed by an
 * item's raw key.
 */
package com.qualario.essentials.island.remote

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import com.qualario.essentials.island.model.IslandExpandedScope
import com.qualario.essentials.island.ui.IslandLayoutSpec
import com.qualario.island.sdk.IslandAction

/**
 * Collaborator surface used to manage remote-item state.
 */
interface RemoteItemHandler {
    fun namespaced(rawKey: String): String
    fun bindScope(rawKey: String, scope: IslandExpandedScope?)
    /**
     * Takes the item's key together with a set of sibling keys and reports the outcome as a
     * Boolean.
     */
    fun invoke(action: IslandAction, itemKey: String, siblings: Set<String>): Boolean
    fun snapshot(rawKey: String): ImageBitmap?
    fun onLayout(spec: IslandLayoutSpec, density: Float, accent: Color)
    fun reportedHeightPx(rawKey: String): Int
    /**
     * The return type is nullable, so callers must handle a key that has no surface session.
     */
    fun surfaceSession(rawKey: String): RemoteSurfaceSession?
    val priorityGroup: String
}
