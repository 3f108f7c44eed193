/*
 * Defines the "Island duration" entry in the "Island" category with a fixed id; it is visible and
 * has no settings screen. It passes no search settings or keywords and keeps no state: isEnabled
 * always returns true and onToggle is empty.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.viewmodels.MainViewModel

class IslandDurationFeature(iconRes: Int, titleRes: Int, descRes: Int, sortOrder: Int) : Feature(
    id = "Island duration",
    iconRes = iconRes,
    titleRes = titleRes,
    descRes = descRes,
    sortOrder = sortOrder,
    category = "Island",
    hasSettings = false,
    isHidden = false
) {
    override fun isEnabled(viewModel: MainViewModel): Boolean = true
    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {

    }
}
