/*
 * Turns a single pointer gesture on a media dialog into a zoom, a pan, a swipe-to-dismiss or a tap
 * that toggles playback. The handler reads pointer events until every finger lifts and chooses one
 * branch per event. That choice depends on how many pointers are pressed, whether a pinch already
 * happened and the current scale. It pushes the new values into the caller's shared animatables
 * through coroutines on the given scope. After release it settles the zoom, dismisses or springs
 * back, or toggles the video.
 */
package com.qualario.essentials.ui.core.media

import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.media3.exoplayer.ExoPlayer
import com.qualario.essentials.data.repository.FeatureHelpMedia
import com.qualario.essentials.utils.HapticUtil
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun AwaitPointerEventScope.handleMediaGestures(
    scaleAnim: Animatable<Float, AnimationVector1D>,
    offsetAnim: Animatable<Offset, AnimationVector2D>,
    coroutineScope: CoroutineScope,
    onDismissRequest: () -> Unit,
    exoPlayer: ExoPlayer?,
    media: FeatureHelpMedia,
    dialogView: View,
    bgAlphaAnim: Animatable<Float, AnimationVector1D>
) {
    // Ignoring earlier consumption lets the gesture start even when a child already consumed the
    // down event.
    awaitFirstDown(requireUnconsumed = false)

    var multiTouchEncountered = false
    var totalDragX = 0f
    var totalDragY = 0f
    var verticalDragActive = false

    var event = awaitPointerEvent()

    while (true) {
        val activePointers = event.changes.count { it.pressed }

        if (activePointers >= 2) {
            multiTouchEncountered = true

            val zoom = event.calculateZoom()
            val pan = event.calculatePan()
            val centroid = event.calculateCentroid(useCurrent = true)

            val oldScale = scaleAnim.value
            // Scale stays within 1 to 6, so a pinch can never shrink the media below its resting
            // size.
            val newScale = (oldScale * zoom).coerceIn(1f, 6f)

            val center = Offset(size.width / 2f, size.height / 2f)
            val centroidDelta = centroid - center
            // This keeps the point under the fingers fixed. Going from scale 2 to 4 gives a factor
            // of minus one, so a centroid 100px right of center adds -100px to x.
            val centroidAdj = centroidDelta * (1f - newScale / oldScale)
            val newOffset = offsetAnim.value + pan + centroidAdj

            // The call to launch returns at once, so the loop never waits for an animation before
            // reading the next event.
            coroutineScope.launch {
                zoomAndPan(scaleAnim, newScale, offsetAnim, newOffset, bgAlphaAnim)
            }

            event.changes.forEach { it.consume() }
        } else if (multiTouchEncountered || scaleAnim.value > 1.05f) {
            val pan = event.calculatePan()
            if (pan != Offset.Zero) {
                coroutineScope.launch {
                    applyPan(offsetAnim, pan)
                }
            }
            event.changes.forEach { it.consume() }
        } else {
            val pan = event.calculatePan()
            totalDragY += pan.y
            totalDragX += pan.x

            // Accumulated movement past 8px on either axis arms the drag, and it stays armed until
            // release.
            if (abs(totalDragY) > 8f || abs(totalDragX) > 8f) {
                verticalDragActive = true
            }

            if (verticalDragActive) {
                val newY = offsetAnim.value.y + pan.y
                // Horizontal movement is damped to 40% so the drag reads as mostly vertical.
                val newX = offsetAnim.value.x + pan.x * 0.4f
                val yFraction = (abs(newY) / (size.height * 0.45f)).coerceIn(0f, 1f)
                // Dragging 22.5% of the height gives a yFraction of 0.5 and an alpha of 0.575.
                // Alpha never drops below 0.15.
                val newAlpha = 1f - 0.85f * yFraction
                coroutineScope.launch {
                    dragOffset(offsetAnim, newX, newY, bgAlphaAnim, newAlpha)
                }
                event.changes.forEach { it.consume() }
            }
        }

        // The loop ends only when no pointer is pressed.
        if (event.changes.none { it.pressed }) break
        event = awaitPointerEvent()
    }

    // Gesture end
    if (scaleAnim.value > 1.01f) {
        coroutineScope.launch { settleScale(scaleAnim, offsetAnim) }
    } else if (verticalDragActive) {
        // On a 1000px-tall area the media must be more than 150px off center to dismiss.
        val threshold = size.height * 0.15f
        if (abs(offsetAnim.value.y) > threshold) {
            onDismissRequest()
        } else {
            coroutineScope.launch {
                launch { bgAlphaAnim.animateTo(1f, spring(dampingRatio = 0.8f, stiffness = 400f)) }
                launch { offsetAnim.animateTo(Offset.Zero, spring(dampingRatio = 0.8f, stiffness = 400f)) }
            }
        }
    } else {
        // A tap without drag or zoom toggles play and pause, but only for video media with a
        // player.
        if (exoPlayer != null && media.type.equals("video", ignoreCase = true)) {
            HapticUtil.performUIHaptic(dialogView)
            if (exoPlayer.isPlaying) exoPlayer.pause() else exoPlayer.play()
        }
    }
}
