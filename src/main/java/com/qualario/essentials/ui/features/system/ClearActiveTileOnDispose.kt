/*
 * Compose disposal handle that clears the menu's active id for one quick settings tile.
 */
package com.qualario.essentials.ui.features.system

import androidx.compose.runtime.DisposableEffectResult

import com.qualario.essentials.domain.registry.QSTileInfo
import com.qualario.essentials.ui.state.MenuStateManager

class ClearActiveTileOnDispose(private val menuState: MenuStateManager, private val tile: QSTileInfo) : DisposableEffectResult {
    override fun dispose() {
        // Ids are title resource ids, so a different tile activated meanwhile stays active.
        if (menuState.activeId == tile.titleRes) {
            menuState.activeId = null
        }
    }
}
