/*
 * Lists quick settings tiles as a searchable entry with keywords and related settings, but no
 * service toggle or category. It always reports disabled and ignores toggles, unlike the other
 * stateless entries here, which report true.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.domain.model.SearchSetting
import com.qualario.essentials.viewmodels.MainViewModel

class QuickSettingsTilesFeature(
    iconRes: Int,
    titleRes: Int,
    descRes: Int,
    lastFunctional: Int,
    nextOrdered: Int,
    keywords: List<String>,
    relatedSettings: List<SearchSetting>
) : Feature(
    key = "Quick settings tiles",
    iconRes = iconRes,
    titleRes = titleRes,
    descriptionRes = descRes,
    lastFunctionalRes = lastFunctional,
    keywordRes = nextOrdered,
    searchKeywords = keywords,
    relatedSettings = relatedSettings,
    isServiceToggle = false
) {
    /**
     * The value is false rather than true, so anything that displays isEnabled shows this entry as
     * off.
     */
    override fun isEnabled(viewModel: MainViewModel): Boolean = false

    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {
        // Does nothing
    }
}
