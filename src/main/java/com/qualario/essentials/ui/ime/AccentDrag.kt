/*
 * Runs inside a pointer-input gesture after a long-press opens the variant popup, reading events
 * until the finger lifts. It shares Compose state with the keyboard: longPressKey gates and ends
 * the session, longPressVariants and initialAccentIndex feed the index math, and
 * selectedAccentIndex is written for the popup to highlight.
 */
package com.qualario.essentials.ui.ime

import android.view.View
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

/**
 * Tracks the drag over the long-press variant popup while a long-press key is active. Each 40dp of
 * horizontal movement from the first seen position moves the highlight by one variant, starting
 * from the initial index. Releasing types the highlighted variant (if any) and closes the popup.
 */
suspend fun AwaitPointerEventScope.awaitAccentDrag(
    density: Density,
    longPressKey: MutableState<String?>,
    longPressVariants: MutableState<List<String>>,
    selectedAccentIndex: MutableIntState,
    onType: (String) -> Unit,
    currentWord: MutableState<String>,
    isHapticsEnabled: Boolean,
    view: View,
    initialAccentIndex: MutableIntState,
    hapticStrength: Float
) {
    // With no active long-press there is no popup to drive, so the gesture returns at once.
    if (longPressKey.value == null) return

    val slotPx = with(density) { 40.dp.toPx() }
    var baselineX: Float? = null

    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        val change = event.changes.firstOrNull()

        if (change == null || change.changedToUp() || !change.pressed) {
            val accents = longPressVariants.value
            accents.getOrNull(selectedAccentIndex.intValue)?.let {
                handleType(onType, currentWord, it)
                performHeavyHaptic(isHapticsEnabled, view)
            }
            longPressKey.value = null
            break
        }

        val baseX = baselineX ?: change.position.x.also { baselineX = it }
        val dx = change.position.x - baseX
        val offset = dx / slotPx

        val baseIndex = initialAccentIndex.intValue
        // toInt truncates the offset toward zero. With 40dp at 100px, initial index 1 and dx -50,
        // the offset is -0.5, giving 0, so the index stays 1; dx 90 gives 0.9, so it also stays 1.
        val newIndex = (baseIndex + offset.toInt()).coerceIn(0, longPressVariants.value.size - 1)

        if (newIndex != selectedAccentIndex.intValue) {
            selectedAccentIndex.intValue = newIndex
            performLightHaptic(isHapticsEnabled, view, hapticStrength)
        }

        // Ends without typing if longPressKey was cleared somewhere else.
        if (longPressKey.value == null) break
    }
}
