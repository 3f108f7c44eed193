/*
 * Fetches installed apps through AppUtil, keeps system apps only when includeSystemApps is true,
 * and writes the results into Compose state, switching to the main dispatcher just for those
 * writes.
 */
package com.qualario.essentials.ui.core.sheets

import android.content.Context
import androidx.compose.runtime.MutableState
import com.qualario.essentials.domain.model.NotificationApp
import com.qualario.essentials.utils.AppUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the installed apps list, drops system apps unless they are included,
 * and updates Compose state on the main dispatcher.
 */
internal suspend fun loadInstalledApps(
    context: Context,
    includeSelf: Boolean,
    includeSystemApps: Boolean,
    apps: MutableState<List<NotificationApp>>,
    isLoading: MutableState<Boolean>
) {
    try {
        val installedApps = AppUtil.getInstalledApps(context, includeSelf)
        // When includeSystemApps is true every app passes; otherwise only apps whose isSystemApp
        // is false remain.
        val filtered = installedApps.filter { includeSystemApps || !it.isSystemApp }

        // Publish the filtered list on the main dispatcher
        withContext(Dispatchers.Main) {
            apps.value = filtered
        }
    } finally {
        // This runs even when fetching or filtering throws, so isLoading is always cleared, and in
        // that case apps keeps its previous value.
        withContext(Dispatchers.Main) {
            isLoading.value = false
        }
    }
}
