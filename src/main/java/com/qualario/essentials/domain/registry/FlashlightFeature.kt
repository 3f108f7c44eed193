/*
 * Describes the flashlight entry as a feature with a settings screen rather than a service toggle.
 * It always reports enabled, ignores toggles, and is unsupported wherever DeviceUtils reports a
 * torch-restricted device. A click starts FeatureSettingsActivity with the extra feature set to
 * the same string as the key.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import android.content.Intent
import com.qualario.essentials.FeatureSettingsActivity
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.utils.DeviceUtils
import com.qualario.essentials.viewmodels.MainViewModel

class FlashlightFeature(
    iconRes: Int,
    titleRes: Int,
    descRes: Int,
    lastFunctional: Int,
    nextOrdered: Int,
    nextGrouped: Int
) : Feature(
    key = "Flashlight",
    iconRes = iconRes,
    titleRes = titleRes,
    descriptionRes = descRes,
    lastFunctionalRes = lastFunctional,
    keywordRes = nextOrdered,
    categoryRes = nextGrouped,
    category = "Input",
    hasSettings = true,
    isServiceToggle = false
) {
    override fun isEnabled(viewModel: MainViewModel): Boolean = true

    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {
    }

    override fun isDeviceSupported(context: Context): Boolean {
        return !DeviceUtils.isTorchRestrictedDevice()
    }

    /**
     * The extra repeats the key string literally rather than reading key, so renaming the key
     * means changing both.
     */
    override fun onClick(context: Context, viewModel: MainViewModel) {
        val intent = Intent(context, FeatureSettingsActivity::class.java)
        intent.putExtra("feature", "Flashlight")
        context.startActivity(intent)
    }
}
