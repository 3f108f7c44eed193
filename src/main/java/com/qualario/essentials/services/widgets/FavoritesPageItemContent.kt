/*
 * Renders one page of a Glance widget's favourites grid as the content of the lazy list item at
 * position page. The page entry in items is cast to a list of Feature, cut into rows of
 * columnsCount, and laid out as rowsCount rows of fixed height. Missing rows and cells become
 * weighted spacers, so the grid keeps its shape. Each present feature gets a launch intent for
 * FeatureSettingsActivity and size values picked from cellHeight and cellWidth, which
 * FavoriteFeatureContent draws.
 */
package com.qualario.essentials.services.widgets

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.appwidget.lazy.LazyItemScope
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import com.qualario.essentials.FeatureSettingsActivity
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.utils.ColorUtil
import kotlin.collections.chunked
import kotlin.collections.getOrNull

class FavoritesPageItemContent(
    private val items: List<Any>,
    private val halfSpacing: Dp,
    private val columnsCount: Int,
    private val rowsCount: Int,
    private val cellHeight: Dp,
    private val context: Context,
    private val cellWidth: Dp,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, page: Int) {
        // page indexes items directly, so it must be a valid page position or this throws.
        // Each page entry must be a List of Feature; the cast is unchecked, so a wrong element
        // type fails only when an element is read as Feature.
        @Suppress("UNCHECKED_CAST")
        val pageFeaturesList = items[page] as List<Feature>

        Column(
            modifier = GlanceModifier
                .fillMaxSize()
                .padding(halfSpacing),
            verticalAlignment = Alignment.CenterVertically,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Break page into strict grid rows
            val rows = pageFeaturesList.chunked(columnsCount)

            // Draw all rows
            for (row in 0 until rowsCount) {
                // With 5 features and 3 columns, rows has sizes 3 and 2; with rowsCount 3, row 2
                // is null.
                val rowFeatures = rows.getOrNull(row)
                if (rowFeatures == null) {
                    // A missing row takes a weighted share of the height rather than cellHeight.
                    Spacer(modifier = GlanceModifier.fillMaxWidth().defaultWeight().padding(vertical = halfSpacing))
                    continue
                }

                Row(
                    modifier = GlanceModifier.fillMaxWidth().height(cellHeight),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    for (col in 0 until columnsCount) {
                        val feature = rowFeatures.getOrNull(col)
                        
                        // A short last row is filled with weighted spacers, so a 2-feature row in
                        // 3 columns still gives each cell one third of the width.
                        if (feature == null) {
                            Spacer(modifier = GlanceModifier.defaultWeight().fillMaxHeight().padding(horizontal = halfSpacing, vertical = halfSpacing))
                        } else {
                            val featureTitle = context.getString(feature.title)
                            val pastelColor = ColorUtil.getPastelColorFor(featureTitle)
                            val vibrantColor = ColorUtil.getVibrantColorFor(featureTitle)
                            
                            val intent = Intent(context, FeatureSettingsActivity::class.java).apply {
                                // The extra "feature" carries the feature id. NEW_TASK is required
                                // to start an activity from a non-activity context.
                                putExtra("feature", feature.id)
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                            
                            // Layout mode depends on the measured cell size
                            val isVerticallyCompact = cellHeight >= (cellWidth - 40.dp)
                            // isVerticallyCompact holds when the cell is nearly as tall as it is
                            // wide: 80.dp high and 100.dp wide gives 80 >= 60, true. Below 90.dp
                            // high, isCompact picks the smaller sizes, such as a 36.dp icon and
                            // 12.sp text.
                            val isCompact = cellHeight < 90.dp
                            
                            val iconSize = if (isCompact) 36.dp else 48.dp
                            val cornerRadius = if (isCompact) 8.dp else 12.dp
                            val innerIconSize = if (isCompact) 22.dp else 28.dp
                            val textSize = if (isCompact) 12.sp else 15.sp
                            val verticalSpacerHeight = if (isCompact) 4.dp else 8.dp
                            
                            Box(
                                modifier = GlanceModifier
                                    .defaultWeight()
                                    .fillMaxHeight()
                                    .padding(horizontal = halfSpacing, vertical = halfSpacing),
                                contentAlignment = Alignment.Center
                            ) {
                                FavoriteCardContent(intent, isVerticallyCompact, iconSize, cornerRadius, pastelColor, verticalSpacerHeight, featureTitle, textSize, feature, vibrantColor, innerIconSize)()
                            }
                        }
                    }
                }
            }
        }
    }

}
