/*
 * Four island text styles that share IslandFontFamily and islandTextColor. Each is a composable
 * getter, so every read builds a new TextStyle from the color in the current composition.
 */
package com.qualario.essentials.island.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object IslandTextStyles {
    val line: TextStyle @Composable get() = TextStyle(
        color = islandTextColor(),
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = IslandFontFamily,
    )
    /**
     * "tnum" turns on tabular figures, so digits that change keep the same width and the text does
     * not shift.
     */
    val compact: TextStyle @Composable get() = TextStyle(
        color = islandTextColor(),
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = IslandFontFamily,
        fontFeatureSettings = "tnum",
    )
    val title: TextStyle @Composable get() = TextStyle(
        color = islandTextColor(),
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = IslandFontFamily,
    )
    /**
     * The only style with no font weight set, and the only one that passes an argument to
     * islandTextColor.
     */
    val body: TextStyle @Composable get() = TextStyle(
        color = islandTextColor(0.72f),
        fontSize = 13.sp,
        fontFamily = IslandFontFamily,
    )
}
