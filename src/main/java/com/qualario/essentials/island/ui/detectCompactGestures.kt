/*
 * Drag on the compact island: the jelly stretches after the finger (damped, at most a third of a
 * cell's height per axis) and springs back on release. While a long press that the compact
 * gestures bind has fired, the drag leaves the jelly alone.
 */
package com.qualario.essentials.island.ui

import android.content.Context
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import com.qualario.essentials.island.gestures.CompactGestures
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun PointerInputScope.detectCompactGestures(
    actions: () -> CompactGestures,
    jelly: CompactJellyState,
    scope: CoroutineScope,
    context: Context,
    compactLongPressed: () -> Boolean
) {
    val limit = 10.dp.toPx()
    var total = androidx.compose.ui.geometry.Offset.Zero
    detectDragGestures(
        onDragStart = {
            total = androidx.compose.ui.geometry.Offset.Zero
            IslandHaptics.dragStep(context)
        },
        onDragEnd = { scope.launch { jelly.releaseStretch(0f, 0f) } },
        onDragCancel = { scope.launch { jelly.releaseStretch(0f, 0f) } },
        onDrag = { change, amount ->
            if (compactLongPressed() && actions().hasLongPress) return@detectDragGestures
            change.consume()
            total += amount
            val x = (total.x * 0.3f).coerceIn(-limit, limit)
            val y = (total.y * 0.3f).coerceIn(-limit, limit)
            scope.launch { jelly.stretch.snapTo(androidx.compose.ui.geometry.Offset(x, y)) }
        }
    )
}
