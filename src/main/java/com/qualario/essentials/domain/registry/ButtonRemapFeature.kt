/*
 * Turns button remapping on and off as a service toggle under Input. State is read from
 * isButtonRemapEnabled and written through setButtonRemapEnabled along with the Context. The
 * switch is locked until the view model reports accessibility enabled. isEnabled does not depend
 * on that check, so a saved on state is still shown while locked.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.domain.model.SearchSetting
import com.qualario.essentials.viewmodels.MainViewModel

class ButtonRemapFeature(
    iconRes: Int,
    titleRes: Int,
    descRes: Int,
    lastFunctional: Int,
    nextOrdered: Int,
    keywords: List<String>,
    relatedSettings: List<SearchSetting>,
    categoryRes: Int
) : Feature(
    key = "Button remap",
    iconRes = iconRes,
    titleRes = titleRes,
    descriptionRes = descRes,
    lastFunctionalRes = lastFunctional,
    keywordRes = nextOrdered,
    searchKeywords = keywords,
    relatedSettings = relatedSettings,
    category = "Input",
    categoryRes = categoryRes,
    isServiceToggle = true
) {
    override fun isEnabled(viewModel: MainViewModel): Boolean = viewModel.isButtonRemapEnabled.value

    override fun isToggleEnabled(viewModel: MainViewModel, context: Context): Boolean = 
        viewModel.isAccessibilityEnabled.value

    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {
        viewModel.setButtonRemapEnabled(enabled, context)
    }
}
