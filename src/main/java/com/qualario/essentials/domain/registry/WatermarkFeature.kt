/*
 * Opens WatermarkActivity when the entry is clicked. The entry keeps no on/off state, so isEnabled
 * always reports true and onToggle ignores the requested value.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import android.content.Intent
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.ui.activities.WatermarkActivity
import com.qualario.essentials.viewmodels.MainViewModel

class WatermarkFeature(titleRes: Int, iconRes: Int, categoryRes: Int, descRes: Int, aboutDescRes: Int) : Feature(
    id = "Watermark",
    titleRes = titleRes,
    descriptionRes = descRes,
    iconRes = iconRes,
    categoryRes = categoryRes,
    showPhone = false,
    aboutDescription = aboutDescRes
) {
    override fun isEnabled(viewModel: MainViewModel): Boolean = true
    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {}
    override fun onClick(context: Context, viewModel: MainViewModel) {
        // The explicit Intent carries no extras or flags, so WatermarkActivity gets no input from
        // this entry.
        context.startActivity(Intent(context, WatermarkActivity::class.java))
    }
}
