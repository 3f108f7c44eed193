/*
 * Maps each UI state to its stage paired with the coordinator's complication count for that state.
 */
package com.qualario.essentials.island.service

import com.qualario.essentials.island.model.IslandStage
import com.qualario.essentials.island.state.IslandUiState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.map

internal class IslandStatusFlow(
    private val upstream: Flow<IslandUiState>,
    private val coordinator: IslandCoordinator,
) : Flow<Pair<IslandStage, Int>> {
    /**
     * Each collect subscribes to the upstream anew, and the count is recomputed for every state.
     */
    override suspend fun collect(collector: FlowCollector<Pair<IslandStage, Int>>) {
        upstream
            .map { state ->
                state.stage to coordinator.complicationCount(state)
            }
            .collect(collector)
    }
}
