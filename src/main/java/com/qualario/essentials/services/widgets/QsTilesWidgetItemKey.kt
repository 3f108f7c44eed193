/*
 * Provides the lazy list's item id function for widget pages, giving each page no stable id.
 */
package com.qualario.essentials.services.widgets

import com.qualario.essentials.services.tiles.QsTileRegistry

class QsTilesWidgetItemKey(
    private val items: List<List<QsTileRegistry.QsTileEntry>>
) : (Int) -> Long {
    // Items get no stable id; Long.MIN_VALUE leaves the id unspecified.
    override fun invoke(index: Int): Long {
        // Throws IndexOutOfBoundsException for an index outside the page list.
        items[index]
        return Long.MIN_VALUE
    }
}
