/*
 * Loads the saved conscious-gate apps, keeps the enabled ones and resolves their labels, then
 * writes labels and packages to Compose state on the main thread.
 */
package com.qualario.essentials.ui.features.consciousgate

import android.content.Context
import androidx.compose.runtime.MutableState
import com.qualario.essentials.utils.AppUtil
import com.qualario.essentials.viewmodels.MainViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadConsciousGateSelection(
    viewModel: MainViewModel,
    context: Context,
    selectedAppLabels: MutableState<List<String>>,
    selectedAppPackages: MutableState<List<String>>
) {
    // Filtering once before both maps keeps the two lists the same length and order.
    val apps = viewModel.loadConsciousGateSelectedApps(context).filter { it.isEnabled }
    val labels = apps.map { AppUtil.getAppLabel(context, it.packageName) }
    val packages = apps.map { it.packageName }

    // Only the state update moves to Main; loading and label lookup run on the caller's
    // dispatcher.
    withContext(Dispatchers.Main) {
        applySelectedApps(labels, packages, selectedAppLabels, selectedAppPackages)
    }
}
