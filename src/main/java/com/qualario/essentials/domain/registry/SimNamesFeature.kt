/*
 * Declares the SIM names entry in "Networks" as a fixed row, with no settings screen and no
 * automatic navigation. It keeps no state: isEnabled always answers true and onToggle ignores its
 * arguments.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.viewmodels.MainViewModel

class SimNamesFeature(iconRes: Int, titleRes: Int, descRes: Int, sortOrder: Int, tagRes: Int, searchKeywords: List<String>) : Feature(
    id = "SIM names",
    iconRes = iconRes,
    titleRes = titleRes,
    descRes = descRes,
    sortOrder = sortOrder,
    searchKeywords = searchKeywords,
    category = "Networks",
    hasSettings = false,
    autoNavigateToSettings = false,
    tagRes = tagRes
) {
    /**
     * Hard-coded true, so this entry never reports off, whatever the view model holds.
     */
    override fun isEnabled(viewModel: MainViewModel): Boolean = true
    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {

    }
}
