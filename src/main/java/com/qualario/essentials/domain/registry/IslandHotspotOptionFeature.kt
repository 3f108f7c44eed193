/*
 * Describes another caller-identified option entry in the "Island" category, shown and without a
 * settings screen. It reads and writes nothing in MainViewModel: isEnabled returns true
 * unconditionally and onToggle has an empty body.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.domain.model.SearchSetting
import com.qualario.essentials.viewmodels.MainViewModel

/**
 * The id is passed through as given, and only searchSettings is added for search; no keywords or
 * tags are supplied.
 */
class IslandHotspotOptionFeature(id: String, iconRes: Int, titleRes: Int, descRes: Int, sortOrder: Int, searchSettings: List<SearchSetting>) : Feature(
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
