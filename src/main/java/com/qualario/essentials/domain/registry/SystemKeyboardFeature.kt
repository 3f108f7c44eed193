/*
 * Describes the System Keyboard entry in the Input category. It draws its own content, has no
 * switch, carries search settings from the caller and always reports enabled.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.domain.model.SearchSetting
import com.qualario.essentials.viewmodels.MainViewModel

class SystemKeyboardFeature(
    iconRes: Int,
    titleRes: Int,
    summaryRes: Int,
    colorRes: Int,
    sortOrder: Int,
    searchSettings: List<SearchSetting>
) : Feature(
    key = "System Keyboard",
    iconRes = iconRes,
    titleRes = titleRes,
    summaryRes = summaryRes,
    colorRes = colorRes,
    showToggle = false,
    category = "Input",
    isCustomContent = true,
    sortOrder = sortOrder,
    searchSettings = searchSettings
) {
    override fun isEnabled(viewModel: MainViewModel): Boolean = true
    /**
     * A no-op, since this entry keeps no enabled flag in the view model for a toggle to change.
     */
    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {}
}
