/*
 * The app's Material 3 theme. Colours follow the system dark-mode setting; on Android 12 (API 31)
 * and later they come from the wallpaper (dynamic colour) unless a caller turns that off or the
 * system has no palette, and otherwise from Material's baseline light and dark schemes. The
 * pitch-black option only matters in dark mode: it paints the background and the low surface
 * containers pure black, which saves power on OLED screens, while the brighter surfaces used for
 * cards keep their colour so cards stay visible. Shapes come from the app's `shapes`.
 */
package com.qualario.essentials.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Wraps [content] in the app theme.
 *
 * @param pitchBlackTheme in dark mode, use pure black for the background and the low surface
 *   containers; ignored in light mode.
 * @param dynamicColor take the colours from the wallpaper on API 31+; when false, or on older
 *   devices, the baseline scheme is used.
 */
@Composable
fun EssentialsTheme(
    pitchBlackTheme: Boolean = false,
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit
) {
    val darkTheme = isSystemInDarkTheme()
    val context = LocalContext.current
    val dynamicScheme = if (dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
    } else null
    // A system without a wallpaper palette gives one colour for everything, which would hide all
    // text: the baseline scheme is used then.
    val baseScheme = when {
        dynamicScheme != null && dynamicScheme.primary != dynamicScheme.background -> dynamicScheme
        darkTheme -> darkColorScheme()
        else -> lightColorScheme()
    }
    val colorScheme = if (darkTheme && pitchBlackTheme) baseScheme.withPitchBlackSurfaces() else baseScheme

    MaterialTheme(
        colorScheme = colorScheme,
        shapes = shapes,
        content = content
    )
}

// Screens use surfaceContainer as their background and surfaceBright for cards, so the containers
// up to surfaceContainer turn black and the higher ones stay as they are.
private fun ColorScheme.withPitchBlackSurfaces(): ColorScheme = copy(
    background = Color.Black,
    surface = Color.Black,
    surfaceDim = Color.Black,
    surfaceContainerLowest = Color.Black,
    surfaceContainerLow = Color.Black,
    surfaceContainer = Color.Black
)
