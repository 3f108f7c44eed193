/*
 * The icon of one cell of the QS-tiles widget: the tile's icon resource at the given size, tinted
 * with the tile's colour, described by the tile's title.
 */
package com.qualario.essentials.services.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.glance.ColorFilter
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.layout.size
import androidx.glance.unit.ColorProvider

@Composable
fun QsTileIconContent(iconRes: Int, tileColor: Color, iconSize: Dp, title: String) {
    Image(
        provider = ImageProvider(iconRes),
        contentDescription = title,
        modifier = GlanceModifier.size(iconSize),
        colorFilter = ColorFilter.tint(ColorProvider(tileColor))
    )
}
