/*
 * Supplies the confirm-value callback for a swipe-to-dismiss box, holding the clip text and haptic
 * settings it needs to act by itself.
 */
package com.qualario.essentials.ui.ime

import android.view.View
import androidx.compose.material3.SwipeToDismissBoxValue

/**
 * Confirms a swipe-to-dismiss in either direction by deleting the clip with a heavy haptic;
 * any other value is rejected.
 */
class DeleteOnSwipe(
    private val onDeleteClipboardItem: (String) -> Unit,
    private val clipText: String,
    private val isHapticsEnabled: Boolean,
    private val view: View
) : (SwipeToDismissBoxValue) -> Boolean {
    override fun invoke(value: SwipeToDismissBoxValue): Boolean {
        if (value == SwipeToDismissBoxValue.StartToEnd || value == SwipeToDismissBoxValue.EndToStart) {
            onDeleteClipboardItem(clipText)
            performHeavyHaptic(isHapticsEnabled, view)
            // Returning true accepts the new value, so the box completes the dismiss.
            return true
        }
        // Settled is refused, so nothing is deleted for it.
        return false
    }
}
