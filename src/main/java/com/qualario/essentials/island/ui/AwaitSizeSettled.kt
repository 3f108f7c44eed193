/*
 * Suspends until the surface width comes near the compact width, then returns that pair. The
 * snapshot flow emits again whenever either state changes.
 */
package com.qualario.essentials.island.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.flow.first

suspend fun awaitSizeSettled(surfaceSize: MutableState<IntSize>, compactSize: MutableState<IntSize>): Pair<Int, Int> {
    return snapshotFlow {
        val sl = surfaceSize.value
        val cl = compactSize.value
        sl.width to cl.width
    }.first(::isNearTarget)
}
