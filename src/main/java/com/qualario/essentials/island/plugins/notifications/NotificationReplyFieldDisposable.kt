/*
 * Returned from a DisposableEffect so that leaving the composition switches the expanded scope's
 * text input off again.
 */
package com.qualario.essentials.island.plugins.notifications

import androidx.compose.runtime.DisposableEffectResult

import com.qualario.essentials.island.model.IslandExpandedScope

class NotificationReplyFieldDisposable(private val scope: IslandExpandedScope) :
    DisposableEffectResult {
    override fun dispose() = scope.setTextInput(false)
}
