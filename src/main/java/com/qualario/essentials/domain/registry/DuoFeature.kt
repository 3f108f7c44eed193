/*
 * Adds the Duo entry to "Display" with search settings, keywords, an extra tag and automatic
 * navigation to its settings. Enabled state comes from MainViewModel.isDuoEnabled. The switch
 * works only while accessibility is enabled, and onToggle calls setDuoEnabled with just the new
 * value.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.domain.model.SearchSetting
import com.qualario.essentials.viewmodels.MainViewModel

/**
 * In this constructor searchSettings comes before searchKeywords, so callers passing arguments by
 * position must use this order, which differs from other entries in this package.
 */
class DuoFeature(iconRes: Int, titleRes: Int, descRes: Int, sortOrder: Int, tagRes: Int, searchSettings: List<SearchSetting>, searchKeywords: List<String>, extraTagRes: Int) : Feature(
    id = "Duo",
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
    override fun isEnabled(viewModel: MainViewModel): Boolean = viewModel.isDuoEnabled.value
    override fun isToggleEnabled(viewModel: MainViewModel, context: Context): Boolean = viewModel.isAccessibilityEnabled.value
    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {
        viewModel.setDuoEnabled(enabled)
    }
}
