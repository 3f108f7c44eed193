/*
 * While a true value's emission is being handled and the carousel is still scrolling, this calls
 * onInteraction every 300 ms.
 */
package com.qualario.essentials.island.ui

import androidx.compose.material3.carousel.CarouselState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

// Keeps reporting interaction while the user is scrolling the carousel.
private class ScrollInteractionCollector(
    private val carouselState: CarouselState,
    private val programmatic: BooleanArray,
    private val onInteraction: () -> Unit,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Emit stays suspended here until scrolling ends. A one-second drag calls onInteraction at
        // 0, 300, 600 and 900 ms. A false value returns at once.
        while (value && carouselState.isScrollInProgress) {
            // The shared flag is checked on every pass, so a programmatic scroll stops the
            // reports.
            if (programmatic[0]) break
            onInteraction()
            delay(300)
        }
    }
}
