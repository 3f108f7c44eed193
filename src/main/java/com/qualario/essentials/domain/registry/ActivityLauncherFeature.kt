/*
 * Describes the activity launcher entry in the Input category. It always reports off and ignores
 * toggles, so it never acts as an on/off switch.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.viewmodels.MainViewModel

class ActivityLauncherFeature(
    searchKeywords: List<String>,
    supportedDevicesRes: Int,
    titleRes: Int,
    descriptionRes: Int,
    iconRes: Int,
    tileLabelRes: Int
) : Feature(
    "Activity launcher", supportedDevicesRes, titleRes, descriptionRes, iconRes, tileLabelRes = tileLabelRes,
    hasExtraButton = false,
    launcherCategory = "Input",
    searchKeywords = searchKeywords
) {
    /**
     * Constant false: no view model state backs this entry, and toggles cannot change it.
     */
    override fun isEnabled(viewModel: MainViewModel): Boolean = false
    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {}
}
