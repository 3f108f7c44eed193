/*
 * Collapses the island on a single tap while it is Expanded. In any other stage it returns at once
 * and installs no tap detection.
 */
package com.qualario.essentials.island.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.qualario.essentials.island.model.IslandStage

internal class IslandTapCollapseHandler(
    private val stage: IslandStage,
    private val actions: IslandActions,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        if (stage != IslandStage.Expanded) return
        detectTapGestures(onTap = { actions.onCollapse() })
    }
}
