/*
 * Lists the screen off widget under "Widgets", and passes search keywords and searchSettings
 * straight through to Feature. There is no settings screen. isEnabled always returns true and
 * onToggle ignores its arguments, so no view model state is read or written.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.domain.model.SearchSetting
import com.qualario.essentials.viewmodels.MainViewModel

class ScreenOffWidgetFeature(iconRes: Int, titleRes: Int, descRes: Int, sortOrder: Int, tagRes: Int, searchKeywords: List<String>, searchSettings: List<SearchSetting>) : Feature(
    id = "Screen off widget",
    iconRes = iconRes,
    titleRes = titleRes,
    descRes = descRes,
    sortOrder = sortOrder,
    searchKeywords = searchKeywords,
    searchSettings = searchSettings,
    category = "Widgets",
    hasSettings = false,
    tagRes = tagRes
) {
    /**
     * Constant true, so nothing passed to onToggle can change what this reports.
     */
    override fun isEnabled(viewModel: MainViewModel): Boolean = true
    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {

    }
}
