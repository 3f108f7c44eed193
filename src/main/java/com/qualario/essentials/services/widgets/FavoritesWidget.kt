/*
 * The favourites widget: the features pinned on the main screen (long press), in the user's
 * order, as a grid of cards that each open the feature's settings; pages of the grid scroll
 * vertically. Three columns from 250 dp wide, else two, and rows of at least 80 dp. With nothing
 * pinned it says how to pin. The view model redraws it whenever the pins change.
 */
package com.qualario.essentials.services.widgets

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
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
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.padding
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import com.qualario.essentials.R
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.domain.registry.FeatureRegistry
import com.qualario.essentials.viewmodels.MainViewModel

class FavoritesWidget : GlanceAppWidget() {

    override val sizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            GlanceTheme {
                Content(context)
            }
        }
    }

    /** Reads the pins on each composition, so that every update shows the current ones. */
    @Composable
    private fun Content(context: Context) {
        val favorites = SettingsRepository(context).getString(MainViewModel.KEY_PINNED_FEATURES).orEmpty()
            .split(',').mapNotNull(FeatureRegistry::find)
        val size = LocalSize.current
        val halfSpacing = 4.dp
        val columnsCount = if (size.width >= 250.dp) 3 else 2
        val gridHeight = size.height - halfSpacing * 2
        val rowsCount = (gridHeight / 80.dp).toInt().coerceAtLeast(1)
        val cellHeight = gridHeight / rowsCount
        val cellWidth = (size.width - halfSpacing * 2) / columnsCount
        val modifier = GlanceModifier.fillMaxSize().appWidgetBackground().cornerRadius(24.dp)
            .background(GlanceTheme.colors.background)
        if (favorites.isEmpty()) {
            Box(modifier = modifier.padding(16.dp), contentAlignment = Alignment.Center) {
                Text(
                    text = context.getString(R.string.favorites_widget_empty),
                    style = TextStyle(color = GlanceTheme.colors.onSurface, fontSize = 14.sp, textAlign = TextAlign.Center)
                )
            }
            return
        }
        val pages: List<Any> = favorites.chunked(columnsCount * rowsCount)
        LazyColumn(modifier = modifier) {
            val pageContent = FavoritesPageItemContent(pages, halfSpacing, columnsCount, rowsCount, cellHeight, context, cellWidth)
            // Called from a lambda: the class's own composable invoke is what takes the composer.
            items(pages.size, FavoritesItemKey(pages)) { index -> pageContent(this, index) }
        }
    }
}
