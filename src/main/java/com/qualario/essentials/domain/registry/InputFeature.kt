/*
 * Declares the "Input" entry with showPhone false and no about text or parent. It has no state, so
 * isEnabled is fixed at true and onToggle does nothing.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.viewmodels.MainViewModel

class InputFeature(titleRes: Int, iconRes: Int, categoryRes: Int, descRes: Int) : Feature(
    id = "Input",
    titleRes = titleRes,
    descriptionRes = descRes,
    iconRes = iconRes,
    categoryRes = categoryRes,
    showPhone = false
) {
    override fun isEnabled(viewModel: MainViewModel): Boolean = true
    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {}
}
