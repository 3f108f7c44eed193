/*
 * Clears the shared menu's active id when an app grid item leaves composition.
 */
package com.qualario.essentials.ui.composables

import androidx.compose.runtime.DisposableEffectResult
import com.qualario.essentials.domain.model.NotificationApp
import com.qualario.essentials.ui.state.MenuStateManager

class AppGridItemDisposableEffect(
    private val menuState: MenuStateManager,
    private val app: NotificationApp
) : DisposableEffectResult {
    override fun dispose() {
        // The check makes sure that disposing this item never closes a menu that another item has
        // opened since.
        if (menuState.activeId == app.packageName) {
            menuState.activeId = null
        }
    }
}
