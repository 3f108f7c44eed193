/*
 * Registers the wireless display certification entry under "Networks", with automatic navigation
 * to settings turned off. Both state and switching go through MainViewModel: isEnabled reads the
 * view model's current flag, and onToggle hands the new value and the Context to the view model.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.viewmodels.MainViewModel

class WirelessDisplayCertificationFeature(iconRes: Int, titleRes: Int, descRes: Int, sortOrder: Int, tagRes: Int, searchKeywords: List<String>) : Feature(
    id = "Wireless display certification",
    iconRes = iconRes,
    titleRes = titleRes,
    descRes = descRes,
    sortOrder = sortOrder,
    searchKeywords = searchKeywords,
    category = "Networks",
    autoNavigateToSettings = false,
    tagRes = tagRes
) {
    override fun isEnabled(viewModel: MainViewModel): Boolean = viewModel.isWirelessDisplayCertificationEnabled.value
    /**
     * Reads .value at call time, so the answer is a snapshot; a later change is seen only when
     * this is called again.
     */
    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {
        // Passes the requested state on unchanged; this class adds no guard of its own before the
        // call.
        viewModel.setWirelessDisplayCertificationEnabled(enabled, context)
    }
}
