/*
 * Refreshes a map of frozen flags, keyed by package name, for the apps currently picked.
 */
package com.qualario.essentials.ui.composables

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.qualario.essentials.domain.model.NotificationApp
import com.qualario.essentials.utils.FreezeManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the frozen state of each picked app and publishes it on the main thread.
 */
internal suspend fun syncFrozenStates(
    pickedApps: MutableState<List<NotificationApp>>,
    context: Context,
    frozenStates: SnapshotStateMap<String, Boolean>
) {
    // The freeze checks run on the caller's dispatcher. If two picked apps share a package name,
    // the later app's result wins in associate.
    val newStates = pickedApps.value.associate { app ->
        app.packageName to FreezeManager.isAppFrozen(context, app.packageName)
    }
    // The snapshot state is written on Main in a single putAll, and entries for packages that are
    // no longer picked stay in the map.
    withContext(Dispatchers.Main) {
        frozenStates.putAll(newStates)
    }
}
