/*
 * Turns raw touch events into key actions on the keyboard. The first pointer change of each event
 * takes one of three paths. A down asks touchCoordinator to resolve a key and highlights it. A
 * move while pressed lets the coordinator re-resolve the key. An up ends the press and may commit
 * the key's action. State is shared with the rest of the keyboard through the MutableState fields,
 * so the highlighted key, shift, symbols mode and the current word are all written here.
 */
package com.qualario.essentials.ui.ime

import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.changedToDownIgnoreConsumed
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import com.qualario.essentials.ui.ime.touch.KeyAction
import com.qualario.essentials.ui.ime.touch.KeyboardLayout
import com.qualario.essentials.ui.ime.touch.KeyboardTouchState
import com.qualario.essentials.ui.ime.touch.PointerMode

internal class KeyboardInputPointerHandler(
    private val keyboardLayout: KeyboardLayout,
    private val touchCoordinator: KeyboardTouchState,
    private val canDelete: () -> Boolean,
    private val activePressedKeyId: MutableState<String?>,
    private val isHapticsEnabled: Boolean,
    private val view: View,
    private val hapticStrength: Float,
    private val shiftState: MutableState<ShiftState>,
    private val isSymbols: MutableState<Boolean>,
    private val onType: (String) -> Unit,
    private val currentWord: MutableState<String>,
    private val onKeyPress: (Int) -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // With an empty layout the handler returns before listening, so no touches are handled at
        // all.
        if (keyboardLayout.keys.isEmpty()) return@invoke
        awaitPointerEventScope {
            while (true) {
                // The Initial pass sees each event before child elements get it.
                val event = awaitPointerEvent(PointerEventPass.Initial)
                // Only the first pointer of an event is tracked, so extra fingers are ignored, and
                // an event with no changes is skipped.
                val change = event.changes.firstOrNull() ?: continue

                when {
                    change.changedToDownIgnoreConsumed() -> {
                        val key = touchCoordinator.onDown(change.position.x, change.position.y, keyboardLayout)
                        activePressedKeyId.value = key?.id
                        if (key != null) {
                            val visual = key.visual
                            // A press that resolves to a key but lands outside its visual bounds
                            // gives a light haptic tap.
                            if (!visual.contains(change.position.x, change.position.y)) {
                                performLightHaptic(isHapticsEnabled, view, hapticStrength)
                            }
                        }
                    }
                    // This branch must stay after the down check, because a change that just went
                    // down is also pressed. It handles only later moves of a held finger.
                    change.pressed -> {
                        val key = touchCoordinator.onMove(change.position.x, change.position.y, keyboardLayout)
                        // The highlight follows the finger only while the coordinator is in
                        // PRESSED mode.
                        if (touchCoordinator.mode == PointerMode.PRESSED) {
                            activePressedKeyId.value = key?.id
                        }
                    }
                    change.changedToUpIgnoreConsumed() -> {
                        val downKey = touchCoordinator.pressedKey
                        // This is read before onUp is called, using the coordinator's recorded
                        // down position and pressed key.
                        val downInsideVisual = downKey?.visual?.contains(touchCoordinator.downX, touchCoordinator.downY) == true
                        val finalKey = touchCoordinator.onUp()
                        activePressedKeyId.value = null

                        // An action fires only when the release resolves to the same key id as the
                        // press and the press began outside that key's visual bounds.
                        if (finalKey != null && !downInsideVisual && finalKey.id == downKey?.id) {
                            when (finalKey.action) {
                                KeyAction.CHAR -> {
                                    val textToType =
                                        if (shiftState.value != ShiftState.OFF && !isSymbols.value) {
                                            finalKey.label.uppercase()
                                        } else {
                                            finalKey.label
                                        }
                                    handleType(onType, currentWord, textToType)
                                    // ON is one-shot and drops back to OFF after a single
                                    // character, while LOCKED stays on.
                                    if (shiftState.value == ShiftState.ON) shiftState.value = ShiftState.OFF
                                }
                                // Delete is sent only when canDelete returns true.
                                KeyAction.DELETE -> if (canDelete()) {
                                    handleKeyPress(onKeyPress, currentWord, android.view.KeyEvent.KEYCODE_DEL)
                                }
                                KeyAction.SPACE -> handleType(onType, currentWord, " ")
                                KeyAction.ENTER -> handleKeyPress(onKeyPress, currentWord, android.view.KeyEvent.KEYCODE_ENTER)
                                // Each tap moves shift one step along OFF, then ON, then LOCKED,
                                // then back to OFF.
                                KeyAction.SHIFT -> shiftState.value = when (shiftState.value) {
                                    ShiftState.OFF -> ShiftState.ON
                                    ShiftState.ON -> ShiftState.LOCKED
                                    ShiftState.LOCKED -> ShiftState.OFF
                                }
                                KeyAction.SYMBOLS -> isSymbols.value = !isSymbols.value
                                KeyAction.COMMA -> handleType(onType, currentWord, ",")
                                KeyAction.DOT -> handleType(onType, currentWord, ".")
                                else -> Unit
                            }
                        }
                    }
                }
            }
        }
    }
}
