/*
 * Fans each stage and focused key pair out to all of the coordinator's plugins.
 */
package com.qualario.essentials.island.service

import com.qualario.essentials.island.model.IslandStage
import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes the current stage and focused key on to every plugin.
 */
internal class FocusChangeCollector(
    private val coordinator: IslandCoordinator,
) : FlowCollector<Pair<IslandStage, String?>> {
    override suspend fun emit(
        value: Pair<IslandStage, String?>,
    ) {
        val (stage, focusedKey) = value
        // Plugins are told in list order, and the key may be null.
        coordinator.plugins.forEach { it.onFocusChanged(stage, focusedKey) }
    }
}
