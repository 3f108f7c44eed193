/*
 * Describes the "Other customizations" entry in the Display category. It draws its own content
 * instead of a switch and always reports itself enabled.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.viewmodels.MainViewModel

class OtherCustomizationsFeature(iconRes: Int, titleRes: Int, summaryRes: Int, colorRes: Int, sortOrder: Int) : Feature(
    key = "Other customizations",
    iconRes = iconRes,
    titleRes = titleRes,
    summaryRes = summaryRes,
    colorRes = colorRes,
    showToggle = false,
    category = "Display",
    isCustomContent = true,
    sortOrder = sortOrder
) {
    override fun isEnabled(viewModel: MainViewModel): Boolean = true
    /**
     * A no-op: nothing is stored, so a call leaves the view model unchanged whatever enabled is.
     */
    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {}
}
