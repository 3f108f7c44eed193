/*
 * One app's row in the app volume sheet (NowPlayingSheet). A row outlives its package's playback
 * while it animates out: isPresent is snapshot state, so flipping it animates the row in or out,
 * and isInitial tells a row that was already there when the sheet opened (shown at once).
 */
package com.qualario.essentials.ui.activities

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class PlayerRow(val packageName: String, val isInitial: Boolean = false) {
    /** Whether the package is still playing; false while the row animates out before removal. */
    var isPresent by mutableStateOf(true)
}
