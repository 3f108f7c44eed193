/*
 * Exposes volume steps as a service toggle under Sound, reading isVolumeStepsEnabled and writing
 * through setVolumeStepsEnabled, which takes no Context. The switch is locked until the view model
 * reports accessibility enabled. additionalKeywords is passed straight to Feature alongside the
 * keyword list and related settings.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.domain.model.SearchSetting
import com.qualario.essentials.viewmodels.MainViewModel

class VolumeStepsFeature(
    additionalKeywords: List<String>,
    iconRes: Int,
    titleRes: Int,
    descRes: Int,
    lastFunctional: Int,
    nextOrdered: Int,
    keywords: List<String>,
    relatedSettings: List<SearchSetting>
) : Feature(
    key = "Volume steps",
    iconRes = iconRes,
    titleRes = titleRes,
    descriptionRes = descRes,
    lastFunctionalRes = lastFunctional,
    keywordRes = nextOrdered,
    searchKeywords = keywords,
    relatedSettings = relatedSettings,
    isServiceToggle = true,
    category = "Sound",
    additionalKeywords = additionalKeywords
) {
    override fun isEnabled(viewModel: MainViewModel): Boolean = viewModel.isVolumeStepsEnabled.value

    override fun isToggleEnabled(viewModel: MainViewModel, context: Context): Boolean = 
        viewModel.isAccessibilityEnabled.value

    /**
     * The context parameter goes unused here because the view model setter takes only the flag.
     */
    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {
        viewModel.setVolumeStepsEnabled(enabled)
    }
}
