/*
 * Gives a Compose Shape whose outline is rebuilt from the measured size on each call. The corner
 * radius comes from surfaceCornerPx, fed the current height and the two pixel values fixed at
 * construction.
 */
package com.qualario.essentials.island.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.toRect
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

// Rounded outline whose corner radius follows the current surface height.
internal class SurfaceShape(
    private val compactHeightPx: Float,
    private val expandedCornerPx: Float,
) : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline {
        // The radius is taken again from size.height on every outline request, so the corners
        // follow the height as it changes.
        val r = surfaceCornerPx(size.height, compactHeightPx, expandedCornerPx)
        // CornerRadius(r) uses r for both axes, and RoundRect applies it to all four corners
        // alike.
        return Outline.Rounded(RoundRect(size.toRect(), CornerRadius(r)))
    }
}
