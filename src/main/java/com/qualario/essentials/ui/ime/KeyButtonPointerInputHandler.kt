/*
 * Turns raw pointer input on a keyboard key into press, tap, long-press and auto-repeat callbacks,
 * and mirrors each press into an interaction source so the key can show its pressed state.
 * Compose's tap detector drives it: every press calls onPress at once, a hold past the long-press
 * timeout calls onLongClick, and a quick release calls onClick. For keys with onRepeat, each press
 * also starts a repeat coroutine in the given scope, which the press handler stops once the
 * pointer lifts or the gesture ends.
 */
package com.qualario.essentials.ui.ime

import android.view.View
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.qualario.essentials.utils.HapticUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class KeyButtonPointerInputHandler(
    private val onLongClick: (() -> Unit)?,
    private val view: View,
    private val scope: CoroutineScope,
    private val onPress: () -> Unit,
    private val onRepeat: (() -> Unit)?,
    private val interactionSource: MutableInteractionSource,
    private val canRepeat: (() -> Boolean)?,
    private val onClick: () -> Unit
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The press is emitted from a separate coroutine, so onPress runs without waiting on the
        // interaction source.
        detectTapGestures(
            onLongPress = {
                if (onLongClick != null) {
                    onLongClick()
                    HapticUtil.performHeavyHaptic(view)
                }
            },
            onPress = { offset ->
                val press = PressInteraction.Press(offset)
                scope.launch { interactionSource.emit(press) }

                onPress()

                // Start rapid fire loop if this key can auto-repeat
                var isReleased = false
                val repeatJob = if (onRepeat != null) {
                    scope.launch {
                        // With the 500 ms wait and 50 ms step, a 660 ms hold fires repeats at
                        // about 500, 550, 600 and 650 ms.
                        delay(500) // Wait for long press before rapid fire
                        while (!isReleased) {
                            // A null canRepeat means repeat without limit; a false result ends the
                            // loop for this press only.
                            if (canRepeat == null || canRepeat()) {
                                onRepeat()
                                delay(50) // Rapid repeat interval
                            } else {
                                break // Stop repeating when canRepeat returns false
                            }
                        }
                    }
                } else null

                try {
                    // This returns true on a normal lift and false when the gesture is cancelled,
                    // which picks Release or Cancel below.
                    val released = tryAwaitRelease()
                    isReleased = true
                    // The flag and the cancel both stop the loop, and the cancel also breaks a
                    // pending delay.
                    repeatJob?.cancel()
                    if (released) {
                        scope.launch { interactionSource.emit(PressInteraction.Release(press)) }
                    } else {
                        scope.launch { interactionSource.emit(PressInteraction.Cancel(press)) }
                    }
                } catch (e: Exception) {
                    // If waiting fails, the repeat job is still stopped so it cannot run on after
                    // the press ends, and the press feedback ends.
                    isReleased = true
                    repeatJob?.cancel()
                    scope.launch { interactionSource.emit(PressInteraction.Cancel(press)) }
                }
            },
            onTap = { onClick() }
        )
    }
}
