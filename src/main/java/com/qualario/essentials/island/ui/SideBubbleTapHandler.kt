/*
 * Installs a tap detector for one side bubble. Each tap plays the tap haptic first and then calls
 * the bubble's onOpen; long-press and double-tap are not handled.
 */
package com.qualario.essentials.island.ui

import android.content.Context
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.qualario.essentials.island.model.SideBubble

internal class SideBubbleTapHandler(
    private val context: Context,
    private val bubble: SideBubble
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onTap = {
                IslandHaptics.tap(context)
                bubble.onOpen()
            }
        )
    }
}
