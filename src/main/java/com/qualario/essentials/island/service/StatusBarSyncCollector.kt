/*
 * Calls the coordinator's status bar sync once per emitted stage and count pair.
 */
package com.qualario.essentials.island.service

import com.qualario.essentials.island.model.IslandStage
import kotlinx.coroutines.flow.FlowCollector

/**
 * Re-syncs the status bar whenever the stage or complication count changes.
 */
internal class StatusBarSyncCollector(
    private val coordinator: IslandCoordinator,
) : FlowCollector<Pair<IslandStage, Int>> {
    /**
     * The pair's contents are unused; each emission alone triggers the sync.
     */
    override suspend fun emit(value: Pair<IslandStage, Int>) {
        coordinator.syncStatusBar()
    }
}
