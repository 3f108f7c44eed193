/*
 * Exposes smart pixels as a service toggle with its own settings screen under Display. State is
 * read from isSmartPixelsEnabled and written by setSmartPixelsEnabled, which takes the Context
 * first. The switch is locked until the view model reports accessibility enabled. With no onClick
 * override, click handling comes from Feature.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.domain.model.SearchSetting
import com.qualario.essentials.viewmodels.MainViewModel

class SmartPixelsFeature(
    iconRes: Int,
    titleRes: Int,
    descRes: Int,
    lastFunctional: Int,
    nextOrdered: Int,
    categoryRes: Int,
    keywords: List<String>,
    relatedSettings: List<SearchSetting>
) : Feature(
    key = "Smart pixels",
    iconRes = iconRes,
    titleRes = titleRes,
    descriptionRes = descRes,
    lastFunctionalRes = lastFunctional,
    keywordRes = nextOrdered,
    searchKeywords = keywords,
    relatedSettings = relatedSettings,
    category = "Display",
    categoryRes = categoryRes,
    hasSettings = true,
    isServiceToggle = true
) {
    override fun isEnabled(viewModel: MainViewModel): Boolean = viewModel.isSmartPixelsEnabled.value

    override fun isToggleEnabled(viewModel: MainViewModel, context: Context): Boolean = 
        viewModel.isAccessibilityEnabled.value

    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {
        viewModel.setSmartPixelsEnabled(context, enabled)
    }
}
