/*
 * Wires the pocket mode entry in the Display category to the view model, using permission keys and
 * keywords supplied by the caller. It reports itself unsupported whenever
 * DeviceUtils.isGoogleDevice() returns true.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.utils.DeviceUtils
import com.qualario.essentials.viewmodels.MainViewModel

class PocketModeFeature(
    iconRes: Int,
    titleRes: Int,
    summaryRes: Int,
    colorRes: Int,
    permissionKeys: List<String>,
    sortOrder: Int,
    keywords: List<String>
) : Feature(
    key = "Pocket mode",
    iconRes = iconRes,
    titleRes = titleRes,
    summaryRes = summaryRes,
    colorRes = colorRes,
    category = "Display",
    isCustomContent = true,
    permissionKeys = permissionKeys,
    sortOrder = sortOrder,
    keywords = keywords
) {
    override fun isEnabled(viewModel: MainViewModel): Boolean = 
        viewModel.isPocketModeEnabled.value

    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {
        // Unlike the other toggling entries, this view model setter takes no context. isEnabled
        // reads the result back from isPocketModeEnabled.
        viewModel.setPocketModeEnabled(enabled)
    }

    override fun isDeviceSupported(context: Context): Boolean {
        // Ignores the passed context, so the answer depends only on DeviceUtils.
        return !DeviceUtils.isGoogleDevice()
    }
}
