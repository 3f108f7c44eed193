/*
 * Republishes each item list a plugin emits under the plugin's id.
 */
package com.qualario.essentials.island.service

import com.qualario.essentials.island.model.IslandPlugin

internal suspend fun IslandCoordinator.collectPluginItems(plugin: IslandPlugin) {
    plugin.items.collect { publishItems(plugin.id, it) }
}
