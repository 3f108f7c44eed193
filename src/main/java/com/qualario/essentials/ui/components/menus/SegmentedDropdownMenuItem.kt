/*
 * One segment of a SegmentedDropdownMenu: a Material menu item that fills the menu's width and
 * paints its own background (surfaceBright unless a containerColor is given) with small corners.
 * Text and icon colours come from colors (Material's defaults unless given). A disabled item is
 * dimmed and does not react to taps.
 */
package com.qualario.essentials.ui.components.menus

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.MenuItemColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Composable
fun SegmentedDropdownMenuItem(
    text: @Composable () -> Unit,
    onClick: () -> Unit,
    leadingIcon: (@Composable () -> Unit)? = null,
    enabled: Boolean = true,
    containerColor: Color = MaterialTheme.colorScheme.surfaceBright,
    colors: MenuItemColors = MenuDefaults.itemColors()
) {
    DropdownMenuItem(
        text = text,
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .background(containerColor, MaterialTheme.shapes.extraSmall),
        leadingIcon = leadingIcon,
        enabled = enabled,
        colors = colors
    )
}
