/*
 * Helpers for positioning and decorating one item in an island stack. The offset helper turns an
 * animated x value into whole pixels and, for a dot, adds a vertical shift that centres it. The
 * ring helper reads an animated alpha at draw time and paints a stroked circle over the drawn
 * content.
 */
package com.qualario.essentials.island.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

/** Horizontal offset follows the animated x; a dot is centred vertically inside the larger box. */
private fun overlapOffset(
    x: Animatable<Dp, *>,
    isDot: Boolean,
    size: Dp,
    boxSize: Dp,
    density: Density,
): IntOffset {
    val shiftPx = density.run { x.value.roundToPx() }
    val dotOffset = if (isDot) {
        // Half the size difference centres the dot; a size of 40dp and a box of 24dp give an 8dp
        // shift before rounding to pixels.
        density.run { ((size - boxSize) / 2).roundToPx() }
    } else {
        0
    }
    return IntOffset(shiftPx, dotOffset)
}

/**
 * The state is read during drawing, so alpha changes redraw the ring.
 */
private fun ringAlphaValue(ringAlphaState: State<Float>): Float {
    return ringAlphaState.value
}

/** Draws the content, then a ring inset by half its stroke while the ring is visible. */
private fun ContentDrawScope.drawRing(ringColor: Color, ringAlphaState: State<Float>) {
    drawContent()
    if (ringAlphaValue(ringAlphaState) > 0f) {
        // The stroke is centred on the radius, so half its width is subtracted. At density 2, a
        // 100px box gives 50 - 2.5 = 47.5px.
        val ringStroke = 2.5.dp.toPx()
        drawCircle(
            color = ringColor.copy(alpha = ringAlphaValue(ringAlphaState)),
            radius = size.minDimension / 2f - ringStroke / 2f,
            style = Stroke(width = ringStroke)
        )
    }
}
