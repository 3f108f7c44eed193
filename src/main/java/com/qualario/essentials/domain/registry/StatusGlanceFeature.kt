/*
 * Registers status glance in "Display", marked requiresAccessibility and set to open its settings
 * automatically. Its on/off state lives in MainViewModel. The switch is usable only while the view
 * model reports accessibility as enabled, and a change is forwarded to setStatusGlanceEnabled.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.viewmodels.MainViewModel

class StatusGlanceFeature(iconRes: Int, titleRes: Int, descRes: Int, sortOrder: Int, tagRes: Int, searchKeywords: List<String>) : Feature(
    id = "Status glance",
    iconRes = iconRes,
    titleRes = titleRes,
    descRes = descRes,
    sortOrder = sortOrder,
    searchKeywords = searchKeywords,
    category = "Display",
    hasSettings = true,
    autoNavigateToSettings = true,
    requiresAccessibility = true,
    tagRes = tagRes
) {
    override fun isEnabled(viewModel: MainViewModel): Boolean = viewModel.isStatusGlanceEnabled.value
    override fun isToggleEnabled(viewModel: MainViewModel, context: Context): Boolean = viewModel.isAccessibilityEnabled.value
    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {
        // No Context is passed here; the view model call takes only the new value.
        viewModel.setStatusGlanceEnabled(enabled)
    }
}
