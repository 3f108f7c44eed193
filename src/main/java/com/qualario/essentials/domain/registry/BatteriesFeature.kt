/*
 * Describes the Batteries entry under Power and battery. It draws its own content, uses permission
 * keys from the caller and has no switch.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.viewmodels.MainViewModel

class BatteriesFeature(iconRes: Int, titleRes: Int, summaryRes: Int, colorRes: Int, sortOrder: Int, permissionKeys: List<String>) : Feature(
    key = "Batteries",
    iconRes = iconRes,
    titleRes = titleRes,
    summaryRes = summaryRes,
    colorRes = colorRes,
    permissionKeys = permissionKeys,
    showToggle = false,
    category = "Power and battery",
    isCustomContent = true,
    sortOrder = sortOrder
) {
    /**
     * Always true, because no view model flag backs this entry, and onToggle likewise leaves
     * everything unchanged.
     */
    override fun isEnabled(viewModel: MainViewModel): Boolean = true
    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {}
}
