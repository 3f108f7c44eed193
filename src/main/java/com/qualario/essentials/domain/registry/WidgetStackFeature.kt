/*
 * Describes the Widget stack entry under Widgets, which draws its own content and has no switch.
 * It is the only entry here that sets searchable explicitly, and it takes keywords and permission
 * keys from the caller.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.viewmodels.MainViewModel

/**
 * Unlike the other constructors here, this one takes keywords as its first parameter, so
 * positional callers must pass them before iconRes.
 */
class WidgetStackFeature(
    keywords: List<String>,
    iconRes: Int,
    titleRes: Int,
    summaryRes: Int,
    colorRes: Int,
    sortOrder: Int,
    permissionKeys: List<String>
) : Feature(
    key = "Widget stack",
    iconRes = iconRes,
    titleRes = titleRes,
    summaryRes = summaryRes,
    colorRes = colorRes,
    showToggle = false,
    category = "Widgets",
    searchable = true,
    isCustomContent = true,
    sortOrder = sortOrder,
    permissionKeys = permissionKeys,
    keywords = keywords
) {
    override fun isEnabled(viewModel: MainViewModel): Boolean = true
    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {}
}
