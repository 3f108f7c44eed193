/*
 * Describes a feature entry named "Your Android" with no toggle and no extra settings; it always
 * reports enabled and ignores toggle requests.
 */
package com.qualario.essentials.ui.activities

import android.content.Context
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.viewmodels.MainViewModel

class YourAndroidFeature(
    titleRes: Int,
    descriptionRes: Int,
    iconRes: Int,
    helpRes: Int,
    extraRes: Int
) : Feature(
    key = "Your Android",
    titleRes = titleRes,
    descriptionRes = descriptionRes,
    iconRes = iconRes,
    aboutDescription = helpRes,
    showToggle = false,
    hasSettings = false,
    extraButtonRes = extraRes
) {
    /**
     * The constant result means view model state never changes it.
     */
    override fun isEnabled(viewModel: MainViewModel): Boolean = true
    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {}
}
