/*
 * Describes the Hilight notifications entry, which appears only on Hilight devices and reads its
 * state from the view model. Toggles go to the view model without a context. The switch needs the
 * device check, HilightLights mode support, Shizuku permission and notification listener access
 * together.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.domain.model.SearchSetting
import com.qualario.essentials.utils.DeviceUtils
import com.qualario.essentials.utils.hardware.HilightLights
import com.qualario.essentials.viewmodels.MainViewModel

class HilightNotificationsFeature(
    searchKeywords: List<String>,
    supportedDevicesRes: Int,
    titleRes: Int,
    descriptionRes: Int,
    iconRes: Int,
    requirements: List<String>,
    tileLabelRes: Int,
    searchTerms: List<SearchSetting>
) : Feature(
    "Hilight notifications", supportedDevicesRes, titleRes, descriptionRes, iconRes, tileLabelRes = tileLabelRes,
    permissions = requirements,
    launcherCategory = "Hilight",
    searchKeywords = searchKeywords,
    searchTerms = searchTerms
) {
    override fun isDeviceSupported(context: Context): Boolean = DeviceUtils.isHilightDevice()

    override fun isEnabled(viewModel: MainViewModel): Boolean =
        viewModel.isHilightNotificationsEnabled.value
    
    override fun isToggleEnabled(viewModel: MainViewModel, context: Context): Boolean {
        // Repeats the device check from isDeviceSupported. Because && short-circuits,
        // HilightLights.isModeSupported is called only on a Hilight device, and the view model
        // grants are read only after both hardware checks pass.
        return DeviceUtils.isHilightDevice() &&
               HilightLights.isModeSupported(context) &&
               viewModel.isShizukuPermissionGranted.value &&
               viewModel.isNotificationListenerEnabled.value
    }

    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {
        viewModel.setHilightNotificationsEnabled(enabled)
    }
}
