/*
 * Turns touches on the space key into either a typed space or horizontal cursor movement. Each
 * gesture emits a Press to spaceInteraction, then a Release for a plain tap or a Cancel for a drag
 * or lost pointer. A drag starts once net horizontal travel passes 2.5 times the touch slop. After
 * that, every sweepThreshold pixels of travel calls onCursorMove once. The shift and sym states
 * are read at each step, so they can flag selection or word jump partway through a drag.
 */
package com.qualario.essentials.ui.ime

import android.view.KeyEvent
import android.view.View
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.ViewConfiguration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

internal class SpaceGestureHandler(
    private val viewConfiguration: ViewConfiguration,
    private val scope: CoroutineScope,
    private val onCursorDrag: (Boolean) -> Unit,
    private val sweepThreshold: Float,
    private val spaceInteraction: MutableInteractionSource,
    private val isHapticsEnabled: Boolean,
    private val view: View,
    private val hapticStrength: Float,
    private val onCursorMove: (Int, Boolean, Boolean) -> Unit,
    private val shiftState: MutableState<ShiftState>,
    private val isSelectionPerformed: MutableState<Boolean>,
    private val isPressedSym: State<Boolean>,
    private val isWordJumpPerformed: MutableState<Boolean>,
    private val onType: (String) -> Unit,
    private val currentWord: MutableState<String>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        val viewConfig = viewConfiguration
        awaitEachGesture {
            // requireUnconsumed = false lets the gesture start even when another handler already
            // consumed the down event.
            val down = awaitFirstDown(requireUnconsumed = false)
            val press = PressInteraction.Press(down.position)
            scope.launch { spaceInteraction.emit(press) }
            performLightHaptic(isHapticsEnabled, view, hapticStrength)

            var isDragStarted = false
            var totalDragX = 0f
            var cursorAccumulatedDrag = 0f
            // With a touch slop of 8 px, a drag starts only after more than 20 px of net
            // horizontal travel.
            val dragStartThreshold = viewConfig.touchSlop * 2.5f
            val sweepStepThreshold = sweepThreshold
            // Stays null when the pointer is lost or consumed elsewhere (treated as cancel)
            var upOrCancel: PointerInputChange? = null

            while (true) {
                val event = awaitPointerEvent()
                // If the pointer disappears from the event, the loop ends with upOrCancel still
                // null, so the gesture is cancelled.
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                if (change.isConsumed) break

                if (change.changedToUp()) {
                    upOrCancel = change
                    break
                }

                val dragAmount = change.positionChange()
                if (dragAmount != Offset.Zero) {
                    // This is a signed sum, so moving back and forth cancels out and may never
                    // reach the start threshold.
                    totalDragX += (change.position.x - change.previousPosition.x)

                    if (!isDragStarted && abs(totalDragX) > dragStartThreshold) {
                        isDragStarted = true
                        onCursorDrag(true)
                        // The reset happens before the current delta is added below, so the move
                        // that crossed the threshold already counts toward the first step.
                        cursorAccumulatedDrag = 0f
                    }

                    if (isDragStarted) {
                        // Once dragging, each move is consumed so that other handlers do not also
                        // react to it.
                        change.consume()
                        cursorAccumulatedDrag += (change.position.x - change.previousPosition.x)

                        val absAccumulated = abs(cursorAccumulatedDrag)
                        if (absAccumulated >= sweepStepThreshold) {
                            // With a threshold of 30 and an accumulated drag of 75, this gives two
                            // steps in one event.
                            val steps = (absAccumulated / sweepStepThreshold).toInt()
                            val keyCode = if (cursorAccumulatedDrag > 0) KeyEvent.KEYCODE_DPAD_RIGHT else KeyEvent.KEYCODE_DPAD_LEFT
                            repeat(steps) {
                                performLightHaptic(isHapticsEnabled, view, hapticStrength)
                                // The state is checked on every step, so pressing shift or sym
                                // mid-drag affects the remaining steps.
                                val isSelecting = shiftState.value != ShiftState.OFF
                                if (isSelecting) isSelectionPerformed.value = true
                                
                                val isSym = isPressedSym.value
                                if (isSym) isWordJumpPerformed.value = true
                                
                                onCursorMove(keyCode, isSelecting, isSym)
                            }
                            // Kotlin's % keeps the sign of the dividend: 75 leaves 15 and -75
                            // leaves -15, so the leftover keeps its direction.
                            cursorAccumulatedDrag %= sweepStepThreshold
                        }
                    }
                }
            }

            // A plain tap types a space; a drag or cancelled gesture does not
            if (upOrCancel != null && !isDragStarted) {
                handleType(onType, currentWord, " ")
                scope.launch { spaceInteraction.emit(PressInteraction.Release(press)) }
            } else {
                // The drag-end callback fires only if a drag actually started, which pairs it with
                // the earlier onCursorDrag(true).
                if (isDragStarted) onCursorDrag(false)
                scope.launch { spaceInteraction.emit(PressInteraction.Cancel(press)) }
            }
        }
    }
}
