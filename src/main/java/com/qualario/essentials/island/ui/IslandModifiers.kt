/*
 * Provides Compose modifiers for the island UI: one slides an element from its previous placement
 * to its new one, one caps content to a square, and one draws an outline only for a visible color.
 * The placement animation keeps one Animatable per element across layouts. It retargets that
 * Animatable whenever the measured position changes, then offsets the content by the gap between
 * the animated and actual positions so it appears to glide.
 */
package com.qualario.essentials.island.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.VectorConverter
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.round
import kotlinx.coroutines.launch

/**
 * Animates changes of the element's position within its parent. When [fromEnd] is set, the
 * offset is measured from the parent's end edge instead of its start.
 */
fun Modifier.animatePlacement(fromEnd: Boolean = false): Modifier = composed {
    val scope = rememberCoroutineScope()
    // A one-slot holder lets the layout block create the Animatable lazily at the first real
    // offset, so the first placement does not animate.
    val offsetAnimation = remember<Array<Animatable<IntOffset, AnimationVector2D>?>> {
        arrayOfNulls(1)
    }
    layout { measurable, constraints ->
        val placeable = measurable.measure(constraints)
        layout(placeable.width, placeable.height) {
            val coordinates = coordinates
            // Lookahead passes and unattached nodes skip the animation entirely.
            if (coordinates != null && !isLookingAhead) {
                val placementOffset = coordinates.positionInParent().round()
                // Falls back to 0 when there are no parent coordinates.
                val parentWidth = coordinates.parentLayoutCoordinates?.size?.width ?: 0
                // For end-anchored placement, measure the x offset from the parent's end edge.
                val targetOffset = if (fromEnd) {
                    IntOffset(parentWidth - placementOffset.x, placementOffset.y)
                } else {
                    placementOffset
                }
                val animation = offsetAnimation[0] ?: Animatable(targetOffset, IntOffset.VectorConverter).also {
                    offsetAnimation[0] = it
                }
                // Retargets only on change. For example, if x moves from 10 to 40, the animation
                // still reads 10, so the content is shifted by -30 and first appears at its old
                // spot.
                if (animation.targetValue != targetOffset) {
                    scope.launch { animation.animateTo(targetOffset, IslandMotion.compactOffset) }
                }
                val animatedOffset = animation.value
                // End-anchored offsets grow in the opposite direction, so the translation is reversed.
                val translationX = if (fromEnd) {
                    // With parentWidth 200 and x moving from 150 to 120, the target goes from 50
                    // to 80 while the animation reads 50, so the shift is +30, keeping the content
                    // at 150.
                    targetOffset.x - animatedOffset.x
                } else {
                    animatedOffset.x - targetOffset.x
                }
                placeable.place(
                    translationX,
                    animatedOffset.y - targetOffset.y
                )
            } else {
                // Placed at its natural position without any animated offset.
                placeable.place(0, 0)
            }
        }
    }
}

/**
 * Caps a content icon to a maximum [size] square and then forces it to be a perfect 1:1 ratio.
 */
fun Modifier.squareFit(size: Dp): Modifier =
    sizeIn(maxWidth = size, maxHeight = size).aspectRatio(1f, true)

/**
 * Draws an outline in [color] along [shape], when [color] is non-null and visible.
 */
fun Modifier.islandOutline(color: Color?, thickness: Dp, shape: Shape): Modifier =
    if (color == null || color.alpha <= 0f) this else border(thickness, color, shape)
