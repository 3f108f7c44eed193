/*
 * Declares the "Lock from Watch" entry under the "Watch" parent, with showPhone false and
 * showWatch true. It holds no state of its own.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.viewmodels.MainViewModel

class LockFromWatchFeature(titleRes: Int, iconRes: Int, categoryRes: Int, descRes: Int, aboutDescRes: Int) : Feature(
    id = "Lock from Watch",
    titleRes = titleRes,
    descriptionRes = descRes,
    iconRes = iconRes,
    categoryRes = categoryRes,
    showPhone = false,
    showWatch = true,
    parentFeature = "Watch",
    aboutDescription = aboutDescRes
) {
    /**
     * Fixed at true, since this class keeps no flag to report.
     */
    override fun isEnabled(viewModel: MainViewModel): Boolean = true
    /**
     * Empty body, so toggling changes nothing and isEnabled keeps returning true.
     */
    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {}
}
