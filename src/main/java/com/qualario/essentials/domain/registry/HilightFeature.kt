/*
 * Describes a Hilight entry that is offered only on devices DeviceUtils reports as Hilight
 * devices. It always reads as enabled, and toggling has no effect, so its state never changes.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.utils.DeviceUtils
import com.qualario.essentials.viewmodels.MainViewModel

class HilightFeature(
    searchKeywords: List<String>,
    supportedDevicesRes: Int,
    titleRes: Int,
    descriptionRes: Int,
    iconRes: Int,
    requirements: List<String>,
    tileLabelRes: Int
) : Feature(
    "Hilight", supportedDevicesRes, titleRes, descriptionRes, iconRes, tileLabelRes = tileLabelRes,
    permissions = requirements,
    hasExtraButton = false,
    launcherCategory = "Notifications",
    searchKeywords = searchKeywords
) {
    override fun isDeviceSupported(context: Context): Boolean = DeviceUtils.isHilightDevice()
    /**
     * Hard-coded true: no view model state backs this entry.
     */
    override fun isEnabled(viewModel: MainViewModel): Boolean = true
    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {
        // Nothing to toggle
    }
}
