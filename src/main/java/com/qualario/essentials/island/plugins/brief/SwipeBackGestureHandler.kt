/*
 * Adapts the swipe-back gesture to a pointer-input handler, holding its parameters and passing
 * each one straight through. The offset and coroutine scope are shared by every gesture this
 * handler runs.
 */
package com.qualario.essentials.island.plugins.brief

import android.content.Context

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.qualario.essentials.island.model.IslandExpandedScope

import kotlinx.coroutines.CoroutineScope

/**
 * Pointer handler that runs the swipe-back gesture for every gesture on the surface.
 */
internal class SwipeBackGestureHandler(
    private val scope: IslandExpandedScope,
    private val offset: Animatable<Float, AnimationVector1D>,
    private val backThreshold: Float,
    private val context: Context,
    private val onBack: () -> Unit,
    private val coroutineScope: CoroutineScope,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // awaitEachGesture waits for all pointers to lift before restarting, so an early-ended
        // gesture never begins a new one mid-touch.
        awaitEachGesture {
            handleSwipeBackGesture(scope, offset, backThreshold, context, onBack, coroutineScope)
        }
    }
}
