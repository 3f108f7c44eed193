/*
 * Describes the flashlight pulse entry in the Notifications category, which is hidden on devices
 * DeviceUtils marks as torch restricted. Its state mirrors a view model flag, toggles are
 * forwarded with the context, and an extra button is shown.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.domain.model.SearchSetting
import com.qualario.essentials.utils.DeviceUtils
import com.qualario.essentials.viewmodels.MainViewModel

class FlashlightPulseFeature(
    supportedDevicesRes: Int,
    titleRes: Int,
    descriptionRes: Int,
    iconRes: Int,
    tileLabelRes: Int,
    requirements: List<String>,
    searchTerms: List<SearchSetting>,
    extraButtonRes: Int
) : Feature(
    "Flashlight pulse", supportedDevicesRes, titleRes, descriptionRes, iconRes, 
    permissions = requirements,
    tileLabelRes = tileLabelRes,
    searchTerms = searchTerms,
    hasExtraButton = true,
    extraButtonRes = extraButtonRes,
    launcherCategory = "Notifications"
) {
    override fun isDeviceSupported(context: Context): Boolean {
        // Inverted check: any device not reported as torch restricted counts as supported.
        return !DeviceUtils.isTorchRestrictedDevice()
    }

    override fun isEnabled(viewModel: MainViewModel): Boolean = 
        viewModel.isFlashlightPulseEnabled.value
    
    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {
        viewModel.setFlashlightPulseEnabled(enabled, context)
    }

    override fun isToggleEnabled(viewModel: MainViewModel, context: Context): Boolean {
        // Only notification listener access gates the switch; no torch-specific permission is
        // checked here.
        return viewModel.isNotificationListenerEnabled.value
    }
}
