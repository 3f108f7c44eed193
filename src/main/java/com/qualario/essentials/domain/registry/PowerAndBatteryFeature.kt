/*
 * Describes the premium Power and Battery entry. It always reads as on and ignores toggles. When
 * clicked, it opens FeatureSettingsActivity for this feature.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.viewmodels.MainViewModel

class PowerAndBatteryFeature(
    supportedDevicesRes: Int,
    titleRes: Int,
    descriptionRes: Int,
    iconRes: Int,
    tileLabelRes: Int,
    requirements: List<String>,
    extraButtonRes: Int
) : Feature(
    "Power and Battery", supportedDevicesRes, titleRes, descriptionRes, iconRes, 
    permissions = requirements,
    hasExtraButton = false,
    isPremium = true,
    extraButtonRes = extraButtonRes,
    launcherCategory = "Power and battery",
    tileLabelRes = tileLabelRes
) {
    /**
     * Fixed true: the entry always reads as on, whatever the view model state.
     */
    override fun isEnabled(viewModel: MainViewModel): Boolean = true
    
    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {
        // No action on toggle
    }

    // Opens the feature's settings screen
    override fun onClick(context: android.content.Context, viewModel: com.qualario.essentials.viewmodels.MainViewModel) {
        // The "feature" extra repeats the exact title string passed to Feature above, so renaming
        // one without the other leaves them mismatched.
        val intent = android.content.Intent(context, com.qualario.essentials.FeatureSettingsActivity::class.java).apply {
            putExtra("feature", "Power and Battery")
        }
        context.startActivity(intent)
    }
}
