/*
 * Draws a horizontal carousel of tappable color swatches and reports the tapped swatch's hex
 * string through a callback. The caller owns the selection: it passes the current hex in and gets
 * the new value back, and this code keeps no selection state of its own. When auto is allowed, a
 * leading "auto" entry is added, drawn from an optional caller-supplied color. Each swatch's check
 * mark or label is tinted black or white depending on how light its fill is.
 */
package com.qualario.essentials.ui.core.pickers

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.carousel.HorizontalMultiBrowseCarousel
import androidx.compose.material3.carousel.rememberCarouselState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.qualario.essentials.R
import com.qualario.essentials.utils.HapticUtil

/**
 * Default palette for the picker; entries are hex strings that Android's color parser must accept,
 * or the swatch falls back to the theme primary.
 */
val DUO_PRESET_COLORS = listOf(
    "#FFFFFF", // White
    "#00E676", // Green
    "#4CAF50",
    "#00BCD4",
    "#00E5FF", // Cyan
    "#2196F3", // Blue
    "#3F51B5", // Indigo
    "#9C27B0", // Purple
    "#E91E63", // Pink
    "#FFEB3B",
    "#FFD600", // Amber
    "#FF9800", // Orange
    "#FF5722", // Deep Orange
    "#F44336", // Red
    "#FF1744"  // Red accent
)

/**
 * Alternate palette that callers can pass as colors.
 */
val ISLAND_ICON_PASTEL_COLORS = listOf(
    "#FFFFFF", // White
    "#FFB3BA", // Pastel Red
    "#FFDFBA", // Pastel Orange
    "#FFFFBA", // Pastel Yellow
    "#BAFFC9", // Pastel Green
    "#A0E7E5", // Pastel Teal
    "#BAE1FF", // Pastel Blue
    "#C7CEEA", // Pastel Indigo
    "#D5BAFF", // Pastel Violet
    "#E0BBE4", // Pastel Purple
    "#FFC8DD", // Pastel Pink
    "#FFDAC1", // Pastel Orange-Cream
    "#CDEAC0", // Pastel Green-Cream
    "#B4F8C8", // Pastel Mint
    "#FBE7C6"  // Pastel Yellow-Cream
)

/**
 * Passing allowAuto adds a swatch that reports the literal "auto"; autoColor only changes how that
 * swatch is drawn.
 */
@Composable
fun ColorSwatchPicker(
    selectedColorHex: String,
    onColorSelected: (String) -> Unit,
    modifier: Modifier = Modifier,
    colors: List<String> = DUO_PRESET_COLORS,
    allowAuto: Boolean = false,
    autoColor: Color? = null
) {
    // Keyed on colors and allowAuto, so the prepended "auto" entry is rebuilt only when either
    // changes and indices stay aligned with the carousel.
    val effectiveColors = remember(colors, allowAuto) {
        if (allowAuto) listOf("auto") + colors else colors
    }
    val view = LocalView.current
    // The item count lambda reads effectiveColors, so the carousel length always matches the list,
    // including the extra auto slot.
    val carouselState = rememberCarouselState { effectiveColors.size }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.extraSmall)
            .background(MaterialTheme.colorScheme.surfaceBright)
            .padding(vertical = 8.dp),
        contentAlignment = Alignment.TopStart
    ) {
        HorizontalMultiBrowseCarousel(
            state = carouselState,
            preferredItemWidth = 44.dp,
            itemSpacing = 6.dp,
            minSmallItemWidth = 10.dp,
            maxSmallItemWidth = 40.dp,
            contentPadding = PaddingValues(horizontal = 8.dp),
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
        ) { index ->
            val colorHex = effectiveColors[index]
            // Selection compares case-insensitively, so "#ffffff" selects "#FFFFFF"; a hex that is
            // listed twice shows a check on both entries, and an unlisted hex shows none.
            val isAuto = colorHex.equals("auto", ignoreCase = true)
            val isSelected = colorHex.equals(selectedColorHex, ignoreCase = true)
            
            // Parse color hex safely or use auto state fallback
            val (backgroundModifier, foregroundColor) = if (isAuto) {
                // With autoColor given, both gradient stops are the same color, so the fill is
                // effectively solid.
                val autoGradient = Brush.linearGradient(
                    colors = if (autoColor != null) listOf(autoColor, autoColor)
                    else listOf(Color(0xFF00E676), Color(0xFF00E5FF))
                )
                // Text on the auto swatch uses Compose luminance() with a 0.5 threshold; without
                // autoColor it uses a fixed dark tint over the default gradient.
                val fgColor = if (autoColor != null) {
                    if (autoColor.luminance() > 0.5f) Color.Black else Color.White
                } else {
                    Color(0xFF003822)
                }
                Modifier.background(autoGradient) to fgColor
            } else {
                // An unparsable hex draws the theme primary color, while the contrast check below
                // treats it as dark and picks white.
                val parsedColor = try {
                    Color(AndroidColor.parseColor(colorHex))
                } catch (e: Exception) {
                    MaterialTheme.colorScheme.primary
                }
                val isLightColor = try {
                    // Weighted sum of the channels, each scaled to 0..1: "#FFEB3B" gives 0.299 +
                    // 0.541 + 0.026 ≈ 0.87, which is above 0.5, so black; "#3F51B5" gives about
                    // 0.34, so white.
                    val colorInt = AndroidColor.parseColor(colorHex)
                    val r = AndroidColor.red(colorInt) / 255.0
                    val g = AndroidColor.green(colorInt) / 255.0
                    val b = AndroidColor.blue(colorInt) / 255.0
                    (0.299 * r + 0.587 * g + 0.114 * b) > 0.5
                } catch (e: Exception) {
                    false
                }
                Modifier.background(parsedColor) to if (isLightColor) Color.Black else Color.White
            }

            // maskClip clips to the item's animated carousel mask, so squeezed small items keep
            // rounded corners while the background and click area follow it.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .maskClip(RoundedCornerShape(14.dp))
                    .then(backgroundModifier)
                    .clickable {
                        HapticUtil.performVirtualKeyHaptic(view)
                        // The auto swatch always reports the lowercase sentinel, while other
                        // swatches report their hex exactly as listed.
                        onColorSelected(if (isAuto) "auto" else colorHex)
                    },
                contentAlignment = Alignment.Center
            ) {
                // Only the auto check mark gets a content description; plain color checks have
                // none.
                if (isSelected) {
                    if (isAuto) {
                        androidx.compose.material3.Icon(
                            painter = painterResource(id = R.drawable.rounded_check_24),
                            contentDescription = stringResource(R.string.duo_battery_charging_color_auto),
                            modifier = Modifier.size(18.dp),
                            tint = foregroundColor
                        )
                    } else {
                        androidx.compose.material3.Icon(
                            painter = painterResource(id = R.drawable.rounded_check_24),
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = foregroundColor
                        )
                    }
                } else if (isAuto) {
                    // An unselected auto swatch shows a letter so it stays distinguishable from a
                    // plain color swatch.
                    Text(
                        text = "A",
                        color = foregroundColor,
                        fontSize = 16.sp,
                        fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
                    )
                }
            }
        }
    }
}
