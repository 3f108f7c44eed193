/*
 * Declares the "Complications" entry under the "Watch" parent, with showPhone false and showWatch
 * true. It has no state of its own to read or write.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.viewmodels.MainViewModel

class ComplicationsFeature(titleRes: Int, iconRes: Int, categoryRes: Int, descRes: Int, aboutDescRes: Int) : Feature(
    id = "Complications",
    titleRes = titleRes,
    descriptionRes = descRes,
    iconRes = iconRes,
    categoryRes = categoryRes,
    showPhone = false,
    showWatch = true,
    parentFeature = "Watch",
    aboutDescription = aboutDescRes
) {
    /**
     * Always true, with no stored flag behind it.
     */
    override fun isEnabled(viewModel: MainViewModel): Boolean = true
    /**
     * Does nothing, so toggling leaves all state unchanged.
     */
    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {}
}
