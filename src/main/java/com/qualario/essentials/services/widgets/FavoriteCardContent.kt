/*
 * Renders one favorite feature as a clickable Glance widget card: an icon tile placed above or
 * beside its title, with the whole card starting the stored intent when tapped. The caller
 * precomputes every size, color and text value and passes them to the constructor, so invoke()
 * only lays them out and must run inside a Glance composition. A Column is used when isVertical is
 * true and a Row otherwise. Both branches share the container modifier and icon tile and differ
 * only in padding, spacer axis and text alignment.
 */
package com.qualario.essentials.services.widgets

import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.glance.ColorFilter
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontFamily
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.qualario.essentials.domain.model.Feature

/**
 * Holds only read-only values, which invoke reads each time it composes, so changing the card's
 * look means building a new instance.
 */
internal class FavoriteCardContent(
    private val intent: Intent,
    private val isVertical: Boolean,
    private val iconBoxSize: Dp,
    private val iconCornerRadius: Dp,
    private val pastelColor: Color,
    private val spacerSize: Dp,
    private val resolvedTitle: String,
    private val fontSize: TextUnit,
    private val feature: Feature,
    private val vibrantColor: Color,
    private val iconSize: Dp
) {
    @Composable
    operator fun invoke() {
        val glanceModifier = GlanceModifier.fillMaxSize()
        // Corner radius, background and click action sit on the outermost container, so the whole
        // card, padding included, is the tap target for intent.
        val commonContainerModifier = glanceModifier
            .cornerRadius(16.dp)
            .background(GlanceTheme.colors.widgetBackground)
            .clickable(
                onClick = actionStartActivity(intent)
            )

        if (isVertical) {
            Column(
                modifier = commonContainerModifier.padding(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon is centred in this box, so iconBoxSize must exceed iconSize for the
                // pastelColor tile to show around the vibrantColor-tinted icon.
                Box(
                    modifier = GlanceModifier.size(iconBoxSize)
                        .cornerRadius(iconCornerRadius)
                        .background(ColorProvider(pastelColor)),
                    contentAlignment = Alignment.Center
                ) {
                    // The title also serves as the content description, so accessibility services
                    // announce the same text the card shows.
                    Image(
                        provider = ImageProvider(feature.iconRes),
                        contentDescription = resolvedTitle,
                        modifier = GlanceModifier.size(iconSize),
                        colorFilter = ColorFilter.tint(ColorProvider(vibrantColor))
                    )
                }
                // spacerSize is a vertical gap here but a horizontal gap in the Row branch, so one
                // value serves both orientations.
                Spacer(GlanceModifier.height(spacerSize))
                Text(
                    text = resolvedTitle,
                    style = TextStyle(
                        color = GlanceTheme.colors.onSurface,
                        fontSize = fontSize,
                        fontWeight = FontWeight.Normal,
                        textAlign = TextAlign.Center,
                        fontFamily = FontFamily("google-sans-flex")
                    )
                )
            }
        } else {
            // This branch pads 12 dp horizontally and 6 dp vertically, whereas the vertical card
            // uses 8 dp on every side.
            Row(
                modifier = commonContainerModifier.padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = GlanceModifier.size(iconBoxSize).cornerRadius(iconCornerRadius)
                        .background(ColorProvider(pastelColor)),
                    contentAlignment = Alignment.Center
                ) {
                    Image(
                        provider = ImageProvider(feature.iconRes),
                        contentDescription = resolvedTitle,
                        modifier = GlanceModifier.size(iconSize),
                        colorFilter = ColorFilter.tint(ColorProvider(vibrantColor))
                    )
                }
                Spacer(GlanceModifier.width(spacerSize))
                // defaultWeight gives the title all the width left after the tile and spacer, so a
                // long title stays within the card instead of pushing the tile aside.
                Text(
                    text = resolvedTitle,
                    modifier = GlanceModifier.defaultWeight(),
                    style = TextStyle(
                        color = GlanceTheme.colors.onSurface,
                        fontSize = fontSize,
                        fontWeight = FontWeight.Normal,
                        textAlign = TextAlign.Start,
                        fontFamily = FontFamily("google-sans-flex")
                    )
                )
            }
        }
    }
}
