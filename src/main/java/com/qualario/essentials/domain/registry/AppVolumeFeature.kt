/*
 * Exposes app volume as a service toggle under Sound, reading isAppVolumeEnabled and writing
 * through setAppVolumeEnabled without a Context.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.domain.model.SearchSetting
import com.qualario.essentials.viewmodels.MainViewModel

class AppVolumeFeature(
    additionalKeywords: List<String>,
    iconRes: Int,
    titleRes: Int,
    descRes: Int,
    lastFunctional: Int,
    nextOrdered: Int,
    keywords: List<String>,
    relatedSettings: List<SearchSetting>
) : Feature(
    key = "App volume",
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
    override fun isEnabled(viewModel: MainViewModel): Boolean = viewModel.isAppVolumeEnabled.value

    /**
     * Both accessibility and Shizuku permission must be granted. With either missing, the switch
     * is locked; for example, accessibility on but isShizukuPermissionGranted false leaves it
     * unusable.
     */
    override fun isToggleEnabled(viewModel: MainViewModel, context: Context): Boolean = 
        viewModel.isAccessibilityEnabled.value && viewModel.isShizukuPermissionGranted.value

    /**
     * Only the flag reaches the view model, and context is not used.
     */
    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {
        viewModel.setAppVolumeEnabled(enabled)
    }
}
