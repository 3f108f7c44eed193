/*
 * Describes the caffeinate entry, which also shows an extra button. It reads as on if the view
 * model's own flag or the controller's shared active or starting state is set. Toggling starts or
 * stops caffeinate through the view model with the context.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.domain.controller.CaffeinateController
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.domain.model.SearchSetting
import com.qualario.essentials.viewmodels.MainViewModel

class CaffeinateFeature(
    supportedDevicesRes: Int,
    titleRes: Int,
    descriptionRes: Int,
    iconRes: Int,
    tileLabelRes: Int,
    requirements: List<String>,
    searchTerms: List<SearchSetting>,
    extraButtonRes: Int
) : Feature(
    "Caffeinate", supportedDevicesRes, titleRes, descriptionRes, iconRes, 
    permissions = requirements,
    tileLabelRes = tileLabelRes,
    searchTerms = searchTerms,
    hasExtraButton = true,
    extraButtonRes = extraButtonRes,
    launcherCategory = "Display"
) {
    /**
     * Because isStarting is counted, the entry already reads as on while start-up is in progress,
     * before isActive becomes true.
     */
    override fun isEnabled(viewModel: MainViewModel): Boolean = 
        viewModel.isCaffeinateActive.value || 
        CaffeinateController.isActive.value || 
        CaffeinateController.isStarting.value
    
    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {
        if (enabled) {
            viewModel.startCaffeinate(context)
        } else {
            viewModel.stopCaffeinate(context)
        }
    }
}
