/*
 * Registers the Island entry in "Display", with settings that open automatically. Its state is
 * MainViewModel.isIslandEnabled, the switch needs accessibility and notification listener access
 * together, and changes go to setIslandEnabled.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.domain.model.SearchSetting
import com.qualario.essentials.viewmodels.MainViewModel

/**
 * Takes extraTagRes before searchSettings, unlike DuoFeature, so positional calls must follow this
 * order.
 */
class IslandFeature(iconRes: Int, titleRes: Int, descRes: Int, sortOrder: Int, tagRes: Int, searchKeywords: List<String>, extraTagRes: Int, searchSettings: List<SearchSetting>) : Feature(
    id = "Island",
    iconRes = iconRes,
    titleRes = titleRes,
    descRes = descRes,
    sortOrder = sortOrder,
    searchKeywords = searchKeywords,
    searchSettings = searchSettings,
    category = "Display",
    hasSettings = true,
    autoNavigateToSettings = true,
    tagRes = tagRes,
    extraTagRes = extraTagRes
) {
    override fun isEnabled(viewModel: MainViewModel): Boolean = viewModel.isIslandEnabled.value
    /**
     * Both must be true; with accessibility on but notification listener access off, the switch
     * stays disabled.
     */
    override fun isToggleEnabled(viewModel: MainViewModel, context: Context): Boolean {
        return viewModel.isAccessibilityEnabled.value && viewModel.isNotificationListenerEnabled.value
    }
    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {
        viewModel.setIslandEnabled(enabled)
    }
}
