/*
 * Describes an "Island" category option entry whose id comes from the caller; it is visible and
 * has no settings screen. No view model state is involved: isEnabled answers true every time and
 * onToggle ignores its arguments.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.domain.model.SearchSetting
import com.qualario.essentials.viewmodels.MainViewModel

/**
 * Takes the same parameters as the other Island option entries, so the id and searchSettings
 * chosen by the caller are all that set it apart.
 */
class IslandBriefOptionFeature(id: String, iconRes: Int, titleRes: Int, descRes: Int, sortOrder: Int, searchSettings: List<SearchSetting>) : Feature(
    id = id,
    iconRes = iconRes,
    titleRes = titleRes,
    descRes = descRes,
    sortOrder = sortOrder,
    searchSettings = searchSettings,
    category = "Island",
    hasSettings = false,
    isHidden = false
) {
    override fun isEnabled(viewModel: MainViewModel): Boolean = true
    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {

    }
}
