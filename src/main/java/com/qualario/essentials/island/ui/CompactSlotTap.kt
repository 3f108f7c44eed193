/*
 * Handles pointer input for one compact slot: detectTapGestures reports each gesture as either a
 * long press or a tap, and passes the slot's itemKey to the matching callback.
 */
package com.qualario.essentials.island.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Routes taps and long presses on a compact slot to its item key.
internal class CompactSlotTap(
    private val unit: SlotUnit,
    private val onCellTap: (String) -> Unit,
    private val onCellLongPress: (String) -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onLongPress = { onCellLongPress(unit.itemKey) },
            onTap = { onCellTap(unit.itemKey) },
        )
    }
}
