/*
 * A source of island items. The coordinator starts each plugin with its context, collects its
 * items and tells it where the focus is; stop ends its work and clears its items.
 */
package com.qualario.essentials.island.model

import kotlinx.coroutines.flow.Flow

interface IslandPlugin {
    val id: String
    /** The plugin's current items; the latest list replaces the previous one. */
    val items: Flow<List<IslandItem>>
    fun start(context: IslandPluginContext)
    fun stop()
    fun onFocusChanged(stage: IslandStage, focusedKey: String?)
}
