/*
 * Implements pinch-to-zoom and panning by driving a scale Animatable and an offset Animatable from
 * raw pointer events. Each gesture reads events until every finger lifts. Events with two or more
 * fingers rescale around the touch centroid, while single-finger events pan only when already
 * mid-gesture or zoomed past 1.05. Updates snap through the given coroutine scope, and on release
 * both values spring back to scale 1 and zero offset.
 */
package com.qualario.essentials.ui.components.text

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private suspend fun PointerInputScope.handleZoomAndPan(
    scaleAnim: Animatable<Float, AnimationVector1D>,
    offsetAnim: Animatable<Offset, AnimationVector2D>,
    coroutineScope: CoroutineScope
) {
    awaitEachGesture {
        var isGesture = false
        // Passing requireUnconsumed = false lets the gesture begin even if another handler already
        // consumed the down event.
        awaitFirstDown(requireUnconsumed = false)
        while (true) {
            val event = awaitPointerEvent()
            val pointerCount = event.changes.count { it.pressed }

            if (pointerCount >= 2) {
                isGesture = true
                val zoom = event.calculateZoom()
                val pan = event.calculatePan()
                val centroid = event.calculateCentroid(useCurrent = true)
                val currentScale = scaleAnim.value
                // Scale is clamped to the range 1 to 6. For example, 2 × 1.5 gives 3, while 1.2 ×
                // 0.5 gives 0.6, which is clamped up to 1.
                val nextScale = (currentScale * zoom).coerceIn(1f, 6f)
                
                val focusOffset = centroid - Offset(size.width / 2f, size.height / 2f)
                // Shifting by focusOffset × (1 − next/current) keeps the content under the fingers
                // in place. For example, with a focus 100px right of center and scale going from 1
                // to 2, x shifts by −100.
                val nextOffset = offsetAnim.value + pan + focusOffset * (1f - nextScale / currentScale)
                
                coroutineScope.launch {
                    scaleAnim.snapTo(nextScale)
                    // Near 1x the offset is reset, so unzoomed content stays centered.
                    if (nextScale > 1.01f) {
                        offsetAnim.snapTo(nextOffset)
                    } else {
                        offsetAnim.snapTo(Offset.Zero)
                    }
                }
                event.changes.forEach { it.consume() }
            } else if (isGesture || scaleAnim.value > 1.05f) {
                // Single finger pan while zoomed or mid-gesture
                isGesture = true
                val panResult = event.calculatePan()
                if (panResult != Offset.Zero) {
                    coroutineScope.launch {
                        val next = offsetAnim.value + panResult
                        offsetAnim.snapTo(next)
                    }
                }
                event.changes.forEach { it.consume() }
            }

            // Every release springs back to 1x, so zoom never outlasts the gesture.
            if (event.changes.none { it.pressed }) {
                if (isGesture || scaleAnim.value > 1.01f) {
                    coroutineScope.launch {
                        launch { scaleAnim.animateTo(1f, spring(0.8f, 400f)) }
                        launch { offsetAnim.animateTo(Offset.Zero, spring(0.8f, 400f)) }
                    }
                }
                break
            }
        }
    }
}
