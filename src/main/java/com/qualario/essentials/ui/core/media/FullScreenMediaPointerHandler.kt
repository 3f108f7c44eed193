/*
 * Turns a shared gesture routine into a reusable pointer input handler for a full-screen media
 * view. On each gesture it passes the scale, offset and background-alpha animations, the coroutine
 * scope, the dismiss callback, the optional player, media and dialog view unchanged to
 * handleMediaGestures.
 */
package com.qualario.essentials.ui.core.media

import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer
import com.qualario.essentials.data.repository.FeatureHelpMedia
import kotlinx.coroutines.CoroutineScope

class FullScreenMediaPointerHandler(
    private val scaleAnim: Animatable<Float, AnimationVector1D>,
    private val offsetAnim: Animatable<Offset, AnimationVector2D>,
    private val coroutineScope: CoroutineScope,
    private val onDismissRequest: () -> Unit,
    private val exoPlayer: ExoPlayer?,
    private val media: FeatureHelpMedia?,
    private val dialogView: View?,
    private val bgAlphaAnim: Animatable<Float, AnimationVector1D>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // awaitEachGesture runs the block again after each gesture ends, so the handler keeps
        // reacting for as long as its pointer input scope is active.
        awaitEachGesture {
            handleMediaGestures(
                scaleAnim,
                offsetAnim,
                coroutineScope,
                onDismissRequest,
                exoPlayer,
                media,
                dialogView,
                bgAlphaAnim
            )
        }
    }
}
