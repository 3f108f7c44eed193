/*
 * Describes one option entry in the "Island" category whose id is supplied by the caller rather
 * than fixed. It is visible, because isHidden is false, and it has no settings screen and no
 * stored state: isEnabled is always true and onToggle does nothing.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.domain.model.SearchSetting
import com.qualario.essentials.viewmodels.MainViewModel

/**
 * Because id is a parameter, this one class can back several entries, and each caller is
 * responsible for choosing a distinct id.
 */
class IslandNavigationOptionFeature(id: String, iconRes: Int, titleRes: Int, descRes: Int, sortOrder: Int, searchSettings: List<SearchSetting>) : Feature(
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
