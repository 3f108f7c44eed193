/*
 * Provides the call vibrations switch under "Sound", without automatic navigation to settings. Its
 * state is MainViewModel's call vibrations flag, and the switch needs both read phone state and
 * notification listener access. onClick is overridden with an empty body, which replaces whatever
 * Feature does on a click.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.viewmodels.MainViewModel

class CallVibrationsFeature(iconRes: Int, titleRes: Int, descRes: Int, sortOrder: Int, tagRes: Int, searchKeywords: List<String>) : Feature(
    id = "Call vibrations",
    iconRes = iconRes,
    titleRes = titleRes,
    descRes = descRes,
    sortOrder = sortOrder,
    searchKeywords = searchKeywords,
    category = "Sound",
    autoNavigateToSettings = false,
    tagRes = tagRes
) {
    override fun isEnabled(viewModel: MainViewModel): Boolean = viewModel.isCallVibrationsEnabled.value
    /**
     * Uses logical AND, so both grants are required; with read phone state granted but no
     * notification listener access, the result is false.
     */
    override fun isToggleEnabled(viewModel: MainViewModel, context: Context): Boolean {
        return viewModel.isReadPhoneStateEnabled.value && viewModel.isNotificationListenerEnabled.value
    }
    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {
        viewModel.setCallVibrationsEnabled(enabled)
    }

    override fun onClick(context: Context, viewModel: MainViewModel) {
        // Clicking this feature does nothing
    }
}
