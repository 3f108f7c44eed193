/*
 * Counts the help sheets that are open, so that shake for help opens no second sheet over one
 * already shown. A help sheet calls Track while it is in composition.
 */
package com.qualario.essentials.ui.core.sheets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import java.util.concurrent.atomic.AtomicInteger

object HelpSheetTracker {
    private val open = AtomicInteger()

    fun isAnyOpen(): Boolean = open.get() > 0

    /** Counts the calling sheet as open until it leaves composition. */
    @Composable
    fun Track() {
        DisposableEffect(Unit) {
            open.incrementAndGet()
            onDispose { open.decrementAndGet() }
        }
    }
}
