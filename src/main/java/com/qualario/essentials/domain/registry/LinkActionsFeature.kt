/*
 * Describes the link actions entry in the Input category. It reports off at all times, and
 * toggling is a no-op.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.viewmodels.MainViewModel

class LinkActionsFeature(
    supportedDevicesRes: Int,
    titleRes: Int,
    descriptionRes: Int,
    iconRes: Int,
    tileLabelRes: Int
) : Feature(
    "Link actions", supportedDevicesRes, titleRes, descriptionRes, iconRes,
    hasExtraButton = false,
    launcherCategory = "Input",
    tileLabelRes = tileLabelRes
) {
    /**
     * Constant false, so the entry never shows as on.
     */
    override fun isEnabled(viewModel: MainViewModel): Boolean = false
    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {}
}
