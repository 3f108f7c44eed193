/*
 * Collector for a Unit flow; the signal carries no data, so emit only calls the coordinator.
 */
package com.qualario.essentials.island.service

import kotlinx.coroutines.flow.FlowCollector

/**
 * Shows the queue preview each time a signal arrives.
 */
internal class QueuePreviewCollector(
    private val coordinator: IslandCoordinator,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        coordinator.showQueuePreview()
    }
}
