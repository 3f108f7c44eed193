/*
 * The island's measurements in dp, worked out from the camera's geometry: the compact cells and
 * the gap around the camera, the line's width, the expanded card's width, corner and paddings,
 * the side the island grows to (negative: left, 0: both, positive: right), and whether compact
 * items sit on chips and are evened across the camera. Compared by value, so effects keyed on it
 * restart only when a measurement changes.
 */
package com.qualario.essentials.island.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

data class IslandLayoutSpec(
    val cellSize: Dp = 22.dp,
    val cellSpacing: Dp = 6.dp,
    val compactHeight: Dp = 34.dp,
    val cameraSlotWidth: Dp = 34.dp,
    val cameraGap: Dp = 8.dp,
    val lineWidth: Dp = 300.dp,
    val expandedWidth: Dp = 360.dp,
    val expandedCorner: Dp = 32.dp,
    val expandedPadding: Dp = 16.dp,
    val expandedOutset: Dp = 6.dp,
    val expandedTopPadding: Dp = 6.dp,
    val expandedBottomPadding: Dp = 16.dp,
    val growDirection: Int = 0,
    val chips: Boolean = false,
    val balanceCompact: Boolean = false
)
