/*
 * Describes the entry that turns off the safe volume warning, in the Sound category. Its state
 * mirrors a view model flag, and toggles are forwarded to it. The switch is usable only once the
 * write secure settings grant is reported, and clicking does nothing.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.viewmodels.MainViewModel

class DisableSafeVolumeWarningFeature(
    supportedDevicesRes: Int,
    titleRes: Int,
    descriptionRes: Int,
    iconRes: Int,
    tileLabelRes: Int,
    requirements: List<String>
) : Feature(
    "Disable safe volume warning", supportedDevicesRes, titleRes, descriptionRes, iconRes,
    permissions = requirements,
    isPremium = false,
    tileLabelRes = tileLabelRes,
    launcherCategory = "Sound"
) {
    override fun isEnabled(viewModel: MainViewModel): Boolean =
        viewModel.isAudioSafeVolumeDisabled.value
    
    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {
        // This setter takes the context first and then enabled, the reverse of the other setters
        // called from these entries.
        viewModel.setAudioSafeVolumeDisabled(context, enabled)
    }

    override fun isToggleEnabled(viewModel: MainViewModel, context: Context): Boolean {
        return viewModel.isWriteSecureSettingsEnabled.value
    }

    override fun onClick(context: Context, viewModel: MainViewModel) {
        // No action on click
    }
}
