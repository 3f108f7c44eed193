/*
 * Gives touch feedback for each press on the island until the finger lifts. Each gesture reports
 * an interaction and resets the shared compactLongPressed flag. In the Compact stage it also plays
 * a touch-down haptic and launches the jelly squish. It then starts either a tick ramp or rumble
 * sized to the platform long-press timeout, or a cancellable coroutine of ramp haptics. Pointer
 * events are watched until release, and feedback stops once movement passes touch slop.
 */
package com.qualario.essentials.island.ui

import android.content.Context
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.qualario.essentials.island.model.IslandStage
import com.qualario.essentials.island.state.IslandUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Press handling for the island: haptics, jelly squish and hold feedback until release or slop.
class LongPressHandler(
    private val actions: IslandActions,
    private val context: Context,
    private val scope: CoroutineScope,
    private val currentState: State<IslandUiState>,
    private val compactLongPressed: MutableState<Boolean>,
    private val jelly: CompactJellyState,
) : PointerInputEventHandler {
    override suspend operator fun PointerInputScope.invoke() {
        awaitEachGesture {
            // The Initial pass with requireUnconsumed false sees the down before children and even
            // if they consumed it, so every press gets feedback.
            val down = awaitFirstDown(false, PointerEventPass.Initial)
            actions.onInteraction()
            val compact = currentState.value.stage == IslandStage.Compact
            // Rumble applies only in Compact when a long press is bound; every other press gets
            // the coroutine ramp below.
            val rumble = compact && actions.compactGestures.hasLongPress
            // Platform long-press duration.
            val holdMs = viewConfiguration.longPressTimeoutMillis
            compactLongPressed.value = false
            var slopOk = true
            if (compact) {
                // Touch-down haptic and jelly squish on press.
                IslandHaptics.touchDown(context)
                scope.launch { jelly.pressDown() }
            }
            // Long-press bindings get a tick ramp or rumble over the hold duration;
            // otherwise a delayed haptic ramp runs until cancelled.
            val ramp = if (rumble) {
                if (actions.compactGestures.longPressOpensBrief) {
                    IslandHaptics.holdTickRampStart(context, holdMs)
                } else {
                    IslandHaptics.holdRumbleStart(context, holdMs)
                }
                // Tick ramp and rumble are started as haptic calls with no Job, so ramp is null
                // and only a rumble stop can end them.
                null
            } else {
                // One ramp step per configured delay.
                scope.launch {
                    IslandHaptics.RAMP_DELAYS_MS.forEachIndexed { i, delayMs ->
                        delay(delayMs); IslandHaptics.longPressRamp(context, i)
                    }
                }
            }
            while (true) {
                val change = awaitPointerEvent(PointerEventPass.Initial).changes.firstOrNull()
                // A missing change or a lifted finger ends the watch loop.
                if (change == null || !change.pressed) break
                if (slopOk && (change.position - down.position)
                        .getDistance() > viewConfiguration.touchSlop
                ) {
                    // Clearing slopOk makes this cancellation run at most once per gesture.
                    slopOk = false
                    ramp?.cancel()
                    if (rumble && !compactLongPressed.value) IslandHaptics.holdRumbleStop(context)
                }
            }
            ramp?.cancel()
            // slopOk skips this stop when movement past slop already stopped the rumble.
            if (rumble && slopOk && !compactLongPressed.value) IslandHaptics.holdRumbleStop(context)
            // The squish is released only when it was pressed, keeping pressDown and pressUp
            // paired.
            if (compact) scope.launch { jelly.pressUp() }
        }
    }
}
