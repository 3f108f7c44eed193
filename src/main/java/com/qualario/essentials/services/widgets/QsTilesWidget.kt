/*
 * The QS-tiles widget: the app's Quick Settings tiles as a grid of cells (icon, label, subtitle,
 * coloured by the tile's state), paged in a vertical list when they don't fit. The grid follows
 * the widget's size: two columns from 220 dp wide, one below, and as many rows of at least 56 dp
 * as the height holds. Each redraw reads every tile afresh; the receiver stamps lastUpdateKey so
 * that a redraw it asks for always recomposes.
 */
package com.qualario.essentials.services.widgets

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.LocalSize
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.appWidgetBackground
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.lazy.LazyColumn
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.currentState
import androidx.glance.layout.fillMaxSize
import com.qualario.essentials.services.tiles.QsTileRegistry

class QsTilesWidget : GlanceAppWidget() {

    override val sizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            GlanceTheme {
                Content(context)
            }
        }
    }

    @Composable
    private fun Content(context: Context) {
        // Read so that the receiver's stamp recomposes the grid with the tiles' new states.
        currentState<Preferences>()[lastUpdateKey]
        val size = LocalSize.current
        val halfSpacing = 3.dp
        val columnsCount = if (size.width >= 220.dp) 2 else 1
        val gridHeight = size.height - halfSpacing * 2
        val rowsCount = (gridHeight / 56.dp).toInt().coerceAtLeast(1)
        val cellHeight = gridHeight / rowsCount
        val pages = QsTileRegistry.tiles.chunked(columnsCount * rowsCount)
        LazyColumn(
            modifier = GlanceModifier.fillMaxSize().appWidgetBackground().cornerRadius(24.dp)
                .background(GlanceTheme.colors.background)
        ) {
            val pageContent = QsTilesWidgetItemContent(pages, halfSpacing, columnsCount, rowsCount, cellHeight, context)
            // Called from a lambda: the class's own composable invoke is what takes the composer.
            items(pages.size, QsTilesWidgetItemKey(pages)) { index -> pageContent(this, index) }
        }
    }

    companion object {
        val lastUpdateKey: Preferences.Key<Long> = longPreferencesKey("qs_tiles_last_update")
    }
}
