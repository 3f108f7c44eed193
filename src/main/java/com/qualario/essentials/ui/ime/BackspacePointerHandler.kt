/*
 * Turns touches on a backspace key into deletions, with haptic and press feedback. A short tap
 * deletes once when the finger lifts. Holding the key also starts repeat deletion. The shared
 * isDraggingDel flag stops both the repeat loop and the delete on release, so a drag gesture
 * handles deletion on its own.
 */
package com.qualario.essentials.ui.ime

import android.view.KeyEvent
import android.view.View
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BackspacePointerHandler(
    private val scope: CoroutineScope,
    private val isHapticsEnabled: Boolean,
    private val view: View,
    private val hapticStrength: Float,
    private val backspaceInteraction: MutableInteractionSource,
    private val canDelete: () -> Boolean,
    private val isDraggingDel: androidx.compose.runtime.MutableState<Boolean>,
    private val onKeyPress: (Int) -> Unit,
    private val currentWord: androidx.compose.runtime.MutableState<String>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onPress = { offset ->
                val press = PressInteraction.Press(offset)
                performLightHaptic(isHapticsEnabled, view, hapticStrength)
                scope.launch { backspaceInteraction.emit(press) }
                var isReleased = false
                // Hold-to-repeat: after an initial delay, keep deleting while the key stays pressed
                val repeatJob = scope.launch {
                    // Repeat starts after 500 ms and then fires every 50 ms, so a one-second hold
                    // gives about 10 repeat deletes.
                    delay(500)
                    // The loop ends on release, when a drag starts, or when canDelete returns
                    // false.
                    while (!isReleased && !isDraggingDel.value && canDelete()) {
                        handleKeyPress(onKeyPress, currentWord, KeyEvent.KEYCODE_DEL)
                        performLightHaptic(isHapticsEnabled, view, hapticStrength)
                        delay(50)
                    }
                }
                try {
                    // tryAwaitRelease returns true when the finger lifts normally and false when
                    // the gesture is cancelled.
                    if (tryAwaitRelease()) {
                        isReleased = true
                        repeatJob.cancel()
                        scope.launch { backspaceInteraction.emit(PressInteraction.Release(press)) }
                        if (!isDraggingDel.value) {
                            // Even after repeats, lifting the finger deletes one more character
                            // unless a drag is active.
                            handleKeyPress(onKeyPress, currentWord, KeyEvent.KEYCODE_DEL)
                        }
                    } else {
                        isReleased = true
                        repeatJob.cancel()
                        // A cancelled press ends the press feedback without deleting.
                        scope.launch { backspaceInteraction.emit(PressInteraction.Cancel(press)) }
                    }
                } catch (_: Exception) {
                    // This path stops the repeat loop and ends the press feedback without
                    // deleting.
                    isReleased = true
                    repeatJob.cancel()
                    scope.launch { backspaceInteraction.emit(PressInteraction.Cancel(press)) }
                }
            }
        )
    }
}
