/*
 * Draws one page of the quick-settings tile widget as one lazy list item, laid out as a fixed
 * grid. The page's tiles are split into rows of columnsCount. Exactly rowsCount rows are always
 * drawn: filled rows go to QsTileRowContent and missing rows become empty spacers of the same
 * height.
 */
package com.qualario.essentials.services.widgets

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.glance.GlanceModifier
import androidx.glance.appwidget.lazy.LazyItemScope
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import com.qualario.essentials.services.tiles.QsTileRegistry
import kotlin.collections.chunked

class QsTilesWidgetItemContent(
    private val items: List<List<QsTileRegistry.QsTileEntry>>,
    private val halfSpacing: Dp,
    private val columnsCount: Int,
    private val rowsCount: Int,
    private val cellHeight: Dp,
    private val context: Context
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(pageScope: LazyItemScope, index: Int) {
        // The index selects a page, and each inner list of items holds that page's tiles.
        val pageTiles = items[index]
        Column(
            modifier = GlanceModifier.fillMaxSize().padding(halfSpacing),
            verticalAlignment = Alignment.CenterVertically,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // For example, 7 tiles with columnsCount 3 give rows of 3, 3 and 1, so the last row
            // holds a single tile.
            val rows = pageTiles.chunked(columnsCount)
            // Looping over rowsCount rather than rows.size fixes the row count, so tiles beyond
            // rowsCount times columnsCount on a page are never drawn.
            for (r in 0 until rowsCount) {
                val rowTiles = rows.getOrNull(r)
                if (rowTiles != null) {
                    Row(
                        modifier = GlanceModifier.fillMaxWidth().height(cellHeight),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        with(QsTileGridRow(columnsCount, rowTiles, context, halfSpacing)) { invoke() }
                    }
                } else {
                    // Keeps the grid height constant when the page has fewer rows
                    Spacer(
                        modifier = GlanceModifier
                            .fillMaxWidth()
                            .height(cellHeight)
                            .padding(vertical = halfSpacing)
                    )
                }
            }
        }
    }
}
