/*
 * Describes the uncategorised "Security" entry. It carries the caller's search settings list, has
 * no switch and always reports enabled.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.domain.model.SearchSetting
import com.qualario.essentials.viewmodels.MainViewModel

class SecurityFeature(iconRes: Int, titleRes: Int, summaryRes: Int, colorRes: Int, searchSettings: List<SearchSetting>) : Feature(
    key = "Security",
    iconRes = iconRes,
    titleRes = titleRes,
    summaryRes = summaryRes,
    colorRes = colorRes,
    showToggle = false,
    searchSettings = searchSettings
) {
    /**
     * Returns true without reading the view model, and onToggle below does nothing, so this pair
     * keeps no state of its own.
     */
    override fun isEnabled(viewModel: MainViewModel): Boolean = true
    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {}
}
