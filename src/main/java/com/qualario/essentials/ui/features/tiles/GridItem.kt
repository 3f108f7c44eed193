/*
 * Grid entries are either one tile's info or a toggle holding its expanded state.
 */
package com.qualario.essentials.ui.features.tiles

import com.qualario.essentials.domain.registry.QSTileInfo

internal sealed interface GridItem {
    data class Tile(val info: QSTileInfo) : GridItem
    data class ToggleButton(val isExpanded: Boolean) : GridItem
}
