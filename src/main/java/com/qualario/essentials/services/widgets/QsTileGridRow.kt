/*
 * Draws one horizontal strip of a Glance widget grid, filling each column slot with either a
 * clickable tile cell or a blank spacer. For every tile it asks QsTileRegistry for the label,
 * active state, icon and subtitle by the tile's service class name, derives pastel and vibrant
 * colours from the label through ColorUtil, and picks theme colours from the active state. Tapping
 * a cell runs QsTileClickActionCallback with the service class name as its parameter. Cells and
 * spacers all use defaultWeight, so the row's width is split equally across columnsCount slots.
 */
package com.qualario.essentials.services.widgets

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontFamily
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.qualario.essentials.services.tiles.QsTileRegistry
import com.qualario.essentials.utils.ColorUtil

/**
 * A single row of tiles inside the QS Tiles widget grid.
 * Each row contains [columnsCount] tile cells (some may be empty spacers).
 */
internal class QsTileGridRow(
    private val columnsCount: Int,
    private val rowTiles: List<QsTileRegistry.QsTileEntry>,
    private val context: Context,
    private val halfSpacing: Dp
) {
    /**
     * Being a member extension on RowScope, this can only be called as an instance invocation
     * where a Glance Row's scope is the receiver, which is what makes defaultWeight available to
     * the cells.
     */
    @Composable
    operator fun RowScope.invoke() {
        // The loop runs over columnsCount rather than rowTiles.size, so a short row is padded. For
        // example, with 4 columns and 3 tiles, indices 0 to 2 draw tiles and index 3 draws a
        // spacer. Tiles past columnsCount are never drawn.
        for (colIndex in 0 until columnsCount) {
            val tile = rowTiles.getOrNull(colIndex)
            if (tile != null) {
                // The label is keyed by the fully qualified class name, and the same label feeds
                // both colour lookups, so a tile's colours follow its label rather than its state.
                val tileTitle = QsTileRegistry.getTileLabel(context, tile.serviceClass.name)
                val tilePastel = ColorUtil.getPastelColorFor(tileTitle)
                val tileVibrant = ColorUtil.getVibrantColorFor(tileTitle)
                // Active state is read each time the widget composes, so the cell only reflects a
                // change when the widget is redrawn.
                val cellActive = QsTileRegistry.isTileActive(context, tile.serviceClass.name)
                val cellBg: ColorProvider =
                    if (cellActive) GlanceTheme.colors.primary else GlanceTheme.colors.widgetBackground
                val cellTextColor: ColorProvider =
                    if (cellActive) GlanceTheme.colors.onPrimary else GlanceTheme.colors.onSurface
                // Active cells give the subtitle the same onPrimary colour as the title. Only
                // inactive cells separate the two, using onSurface and onSurfaceVariant.
                val cellSubtextColor: ColorProvider =
                    if (cellActive) GlanceTheme.colors.onPrimary else GlanceTheme.colors.onSurfaceVariant

                val iconBoxSize: Dp = 38.dp
                val iconCornerRadius: Dp = 10.dp
                val iconSize: Dp = 22.dp
                val titleFontSize = 13.sp
                val hSpacer: Dp = 8.dp

                // Each slot is padded by halfSpacing on every side, so two neighbouring cells are
                // separated by twice halfSpacing. The empty-slot spacer uses the same padding and
                // weight so blank slots line up with filled ones.
                Box(
                    modifier = GlanceModifier.defaultWeight().fillMaxHeight()
                        .padding(horizontal = halfSpacing, vertical = halfSpacing),
                    contentAlignment = Alignment.Center
                ) {
                    // Icon resource may change with the tile's current state
                    val activeIconRes = QsTileRegistry.getTileIcon(
                        context, tile.serviceClass.name, tile.iconRes
                    )
                    // Background and click handler come before the inner 12 by 6 dp padding, so
                    // the padding lies inside the coloured, tappable rounded area.
                    Row(
                        modifier = GlanceModifier
                            .fillMaxSize()
                            .cornerRadius(16.dp)
                            .background(cellBg)
                            .clickable(
                                actionRunCallback<QsTileClickActionCallback>(
                                    actionParametersOf(
                                        QsTileClickActionCallback.SERVICE_CLASS_KEY to tile.serviceClass.name
                                    )
                                )
                            )
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Icon with pastel background
                        Box(
                            modifier = GlanceModifier
                                .size(iconBoxSize)
                                .cornerRadius(iconCornerRadius)
                                .background(ColorProvider(tilePastel)),
                            contentAlignment = Alignment.Center
                        ) {
                            // The 22 dp icon is tinted with the vibrant colour and centred in a 38
                            // dp pastel box, leaving 8 dp of margin on each side.
                            QsTileIconContent(
                                iconRes = activeIconRes,
                                tileColor = tileVibrant,
                                iconSize = iconSize,
                                title = tileTitle
                            )
                        }

                        Spacer(modifier = GlanceModifier.width(hSpacer))

                        // Title & Subtitle stack
                        val tileSubtitle = QsTileRegistry.getTileSubtitle(context, tile.serviceClass.name)
                        // The text column takes the width left after the 38 dp icon box and the 8
                        // dp spacer. With maxLines set to 1, long titles and subtitles are cut to
                        // one line instead of widening the cell.
                        Column(
                            modifier = GlanceModifier.defaultWeight(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = tileTitle,
                                style = TextStyle(
                                    color = cellTextColor,
                                    fontSize = titleFontSize,
                                    fontWeight = FontWeight.Normal,
                                    textAlign = TextAlign.Start,
                                    fontFamily = FontFamily("google-sans-flex")
                                ),
                                maxLines = 1
                            )
                            // When the subtitle is empty, its Text is left out entirely, so the
                            // title sits alone and is centred vertically in the cell.
                            if (tileSubtitle.isNotEmpty()) {
                                Text(
                                    text = tileSubtitle,
                                    style = TextStyle(
                                        color = cellSubtextColor,
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.Normal,
                                        textAlign = TextAlign.Start,
                                        fontFamily = FontFamily("google-sans-flex")
                                    ),
                                    maxLines = 1
                                )
                            }
                        }
                    }
                }
            } else {
                // Empty space for missing tiles in the last row
                Spacer(
                    modifier = GlanceModifier.defaultWeight().fillMaxHeight()
                        .padding(horizontal = halfSpacing, vertical = halfSpacing)
                )
            }
        }
    }
}
