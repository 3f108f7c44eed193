/*
 * Projects a UI state stream down to its stage and focused key, so a collector sees just those two
 * fields.
 */
package com.qualario.essentials.island.service

import com.qualario.essentials.island.model.IslandStage
import com.qualario.essentials.island.state.IslandUiState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.map

internal class FocusedKeyFlow(private val upstream: Flow<IslandUiState>) :
    Flow<Pair<IslandStage, String?>> {
    override suspend fun collect(
        collector: FlowCollector<Pair<IslandStage, String?>>,
    ) {
        // The focused key passes through as is, including null.
        upstream
            .map { it.stage to it.focusedKey }
            .collect(collector)
    }
}
