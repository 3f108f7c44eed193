/*
 * Describes the Hilight live progress entry, which is limited to Hilight devices. Its state is the
 * view model's progress flag, and toggles go to setHilightProgressEnabled without a context.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.domain.model.SearchSetting
import com.qualario.essentials.utils.DeviceUtils
import com.qualario.essentials.utils.hardware.HilightLights
import com.qualario.essentials.viewmodels.MainViewModel

class HilightLiveProgressFeature(
    searchKeywords: List<String>,
    supportedDevicesRes: Int,
    titleRes: Int,
    descriptionRes: Int,
    iconRes: Int,
    requirements: List<String>,
    tileLabelRes: Int,
    searchTerms: List<SearchSetting>
) : Feature(
    "Hilight live progress", supportedDevicesRes, titleRes, descriptionRes, iconRes, tileLabelRes = tileLabelRes,
    permissions = requirements,
    launcherCategory = "Hilight",
    searchKeywords = searchKeywords,
    searchTerms = searchTerms
) {
    override fun isDeviceSupported(context: Context): Boolean = DeviceUtils.isHilightDevice()

    override fun isEnabled(viewModel: MainViewModel): Boolean =
        viewModel.isHilightProgressEnabled.value
    
    /**
     * The switch is usable only when the device is a Hilight device, HilightLights supports the
     * mode, Shizuku permission is granted and the notification listener is on. Short-circuiting
     * means isModeSupported is never called on other devices.
     */
    override fun isToggleEnabled(viewModel: MainViewModel, context: Context): Boolean {
        return DeviceUtils.isHilightDevice() &&
               HilightLights.isModeSupported(context) &&
               viewModel.isShizukuPermissionGranted.value &&
               viewModel.isNotificationListenerEnabled.value
    }

    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {
        viewModel.setHilightProgressEnabled(enabled)
    }
}
