/*
 * The island surface's corner radius for its current height: a full pill (half the height) up to
 * the compact height, easing to the expanded corner as the surface grows to twice that height.
 */
package com.qualario.essentials.island.ui

fun surfaceCornerPx(height: Float, compactHeightPx: Float, expandedCornerPx: Float): Float {
    val pill = height / 2f
    if (height <= compactHeightPx || compactHeightPx <= 0f) return pill
    val t = ((height - compactHeightPx) / compactHeightPx).coerceIn(0f, 1f)
    return (compactHeightPx / 2f) + (expandedCornerPx - compactHeightPx / 2f) * t
}
