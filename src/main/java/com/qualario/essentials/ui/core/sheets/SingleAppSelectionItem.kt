/*
 * Renders one row of a lazy app-selection list by casting the entry at the given index to a
 * NotificationApp, building a remembered click handler from the view and callbacks, and showing
 * the app inside a full-width clickable surface.
 */
package com.qualario.essentials.ui.core.sheets

import android.view.View
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.qualario.essentials.domain.model.NotificationApp

class SingleAppSelectionItem(
    private val items: List<Any>,
    private val view: View,
    private val onAppSelected: (NotificationApp) -> Unit,
    private val onDismissRequest: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every index passed in must hold a NotificationApp, or this cast throws.
        val app = items[index] as NotificationApp
        // The handler is rebuilt only when the app, either callback or the view changes across
        // recompositions.
        val onClick = remember(app, onAppSelected, onDismissRequest, view) {
            SingleAppTapAction(view, onAppSelected, app, onDismissRequest)
        }

        Surface(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.surfaceContainer,
            content = {
                SingleAppItemContent(app)
            }
        )
    }
}
