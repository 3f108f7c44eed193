/*
 * Builds a pointer-input handler that calls the queue entry's icon onSelect on each single tap.
 */
package com.qualario.essentials.island.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

internal fun overlapTapHandler(entry: QueueEntry): PointerInputEventHandler =
    PointerInputEventHandler {
        detectTapGestures(onTap = { entry.icon.onSelect?.invoke() })
    }
