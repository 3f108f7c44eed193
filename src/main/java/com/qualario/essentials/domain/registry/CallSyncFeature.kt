/*
 * Binds the "Call Sync" entry under "Watch", which requires a permission and has showPhone true
 * and showWatch false. State is read from MainViewModel.isCallSyncEnabled and written through
 * setCallSyncEnabled.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.utils.PermissionUtils
import com.qualario.essentials.viewmodels.MainViewModel

class CallSyncFeature(titleRes: Int, iconRes: Int, categoryRes: Int, descRes: Int, aboutDescRes: Int, keywords: List<String>) : Feature(
    id = "Call Sync",
    titleRes = titleRes,
    descriptionRes = descRes,
    iconRes = iconRes,
    categoryRes = categoryRes,
    searchKeywords = keywords,
    disableNotice = null,
    showWatch = false,
    showPhone = true,
    requiresPermission = true,
    parentFeature = "Watch",
    aboutDescription = aboutDescRes
) {
    override fun isEnabled(viewModel: MainViewModel): Boolean = viewModel.isCallSyncEnabled.value
    /**
     * Unlike isEnabled, this calls PermissionUtils with the passed context on every check. The
     * toggle's availability therefore follows the current permissions, not a view-model value.
     */
    override fun isToggleEnabled(viewModel: MainViewModel, context: Context): Boolean = PermissionUtils.hasCallPermissions(context)
    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {
        viewModel.setCallSyncEnabled(enabled, context)
    }
}
