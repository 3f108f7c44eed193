/*
 * Reads a flow of visible indices and keeps the last one seen in a shared IntRef. It fires a
 * scroll haptic and the interaction callback only for real changes that are not flagged
 * programmatic.
 */
package com.qualario.essentials.island.ui

import android.content.Context
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

// Ticks haptics when the visible index changes through user scrolling.
private class ScrollIndexCollector(
    private val last: Ref.IntRef,
    private val programmatic: BooleanArray,
    private val hapticContext: Context,
    private val onInteraction: () -> Unit,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // A repeated index does nothing, so each new position ticks once.
        if (value != last.element) {
            // This runs even during programmatic moves, so the next user scroll is compared
            // against where the programmatic scroll stopped.
            last.element = value
            if (!programmatic[0]) {
                IslandHaptics.scrollTick(hapticContext)
                onInteraction()
            }
        }
    }
}
