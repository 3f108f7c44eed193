/*
 * Declares the "Watch Controls" entry under the "Watch" parent, hidden for phone and shown for
 * watch through the showPhone and showWatch flags. It stores no state.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.viewmodels.MainViewModel

class WatchControlsFeature(titleRes: Int, iconRes: Int, categoryRes: Int, descRes: Int, aboutDescRes: Int) : Feature(
    id = "Watch Controls",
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
     * Always true, because no setting is read.
     */
    override fun isEnabled(viewModel: MainViewModel): Boolean = true
    /**
     * Ignores the enabled value, so a toggle has no effect.
     */
    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {}
}
