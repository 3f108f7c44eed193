/*
 * Turns a horizontal drag on the delete key into repeated delete key presses. Leftward movement is
 * summed in delAccumulatedDx, and one delete with a haptic tap fires for each full
 * delSweepThreshold travelled. isDraggingDel is true from drag start until it ends or is
 * cancelled. Both values are reset at each new drag.
 */
package com.qualario.essentials.ui.ime

import android.view.View
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs

internal class DeleteSwipeHandler(
    private val delAccumulatedDx: MutableState<Float>,
    private val isDraggingDel: MutableState<Boolean>,
    private val delSweepThreshold: Float,
    private val isHapticsEnabled: Boolean,
    private val view: View,
    private val hapticStrength: Float,
    private val onKeyPress: (Int) -> Unit,
    private val currentWord: MutableState<String>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectHorizontalDragGestures(
            onDragStart = { _ ->
                delAccumulatedDx.value = 0f
                isDraggingDel.value = true
            },
            onDragEnd = { isDraggingDel.value = false },
            onDragCancel = { isDraggingDel.value = false },
            onHorizontalDrag = { change, dragAmount ->
                change.consume()
                delAccumulatedDx.value += dragAmount
                if (delAccumulatedDx.value <= -delSweepThreshold) {
                    // A count of whole thresholds covered. With a threshold of 40 and an
                    // accumulated -95, steps is 2, so two deletes fire.
                    val steps = (abs(delAccumulatedDx.value) / delSweepThreshold).toInt()
                    repeat(steps) {
                        performLightHaptic(isHapticsEnabled, view, hapticStrength)
                        handleKeyPress(onKeyPress, currentWord, android.view.KeyEvent.KEYCODE_DEL)
                    }
                    // Kotlin's % keeps the sign of the dividend, so -95 % 40 leaves -15. That
                    // partial leftward travel carries over to the next delete. Rightward motion
                    // only raises the total and never deletes.
                    delAccumulatedDx.value %= delSweepThreshold
                }
            }
        )
    }
}
