/*
 * Describes the island entry, whose on state is read straight from the view model's
 * isIslandEnabled flag. Toggling does nothing here, so the shown state changes only when that flag
 * is changed elsewhere.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.domain.model.SearchSetting
import com.qualario.essentials.viewmodels.MainViewModel

class IslandFeature(
    title: String,
    supportedDevicesRes: Int,
    descriptionRes: Int,
    iconRes: Int,
    tileLabelRes: Int,
    searchTerms: List<SearchSetting>
) : Feature(
    title, supportedDevicesRes, descriptionRes, iconRes, tileLabelRes, 
    hasExtraButton = false,
    isNew = false,
    launcherCategory = "Island",
    searchTerms = searchTerms
) {
    override fun isEnabled(viewModel: MainViewModel): Boolean =
        viewModel.isIslandEnabled.value
    
    /**
     * Empty body: a toggle request leaves isIslandEnabled untouched.
     */
    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {}
}
