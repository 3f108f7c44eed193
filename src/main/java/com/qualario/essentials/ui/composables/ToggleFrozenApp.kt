/*
 * Toggles an app's freeze status through FreezeManager and keeps the shared frozen-state map in
 * step with it.
 */
package com.qualario.essentials.ui.composables

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.qualario.essentials.domain.model.NotificationApp
import com.qualario.essentials.utils.FreezeManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Freezes or unfreezes [app] depending on its known state, then flips that state on the main thread.
 */
internal suspend fun toggleFrozenApp(
    frozenStates: SnapshotStateMap<String, Boolean>,
    app: NotificationApp,
    context: Context
) {
    // A package that is missing from the map counts as not frozen, so its first toggle freezes it.
    val currentState = frozenStates[app.packageName] ?: false
    if (currentState) {
        FreezeManager.unfreezeApp(context, app.packageName)
    } else {
        FreezeManager.freezeApp(context, app.packageName)
    }
    // Flips the value read at the start and writes it on Main. For example, a stored true becomes
    // false after unfreezeApp.
    withContext(Dispatchers.Main) {
        frozenStates[app.packageName] = !currentState
    }
}
