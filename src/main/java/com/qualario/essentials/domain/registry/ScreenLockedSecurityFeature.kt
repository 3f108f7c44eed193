/*
 * Binds the screen locked security entry to the view model. Its enabled state and toggle both go
 * through MainViewModel, and the switch is usable only when ShellUtils.hasPermission passes. The
 * required permission key is chosen afresh on every read from the current root setting.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.EssentialsApp
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.utils.ShellUtils
import com.qualario.essentials.viewmodels.MainViewModel

class ScreenLockedSecurityFeature(
    iconRes: Int,
    titleRes: Int,
    summaryRes: Int,
    colorRes: Int,
    sortOrder: Int,
    badgeRes: Int
) : Feature(
    key = "Screen locked security",
    iconRes = iconRes,
    titleRes = titleRes,
    summaryRes = summaryRes,
    colorRes = colorRes,
    category = "Security",
    sortOrder = sortOrder,
    badgeRes = badgeRes
) {
    // Root when it is enabled, Shizuku otherwise
    override val permissionKeys: List<String>
        get() = if (ShellUtils.isRootEnabled(EssentialsApp.context)) {
            // This is a custom getter with no backing field, so the list is rebuilt on every read
            // and follows changes to the root setting. It uses the global app context, not a
            // context from a caller.
            listOf("ROOT")
        } else {
            listOf("SHIZUKU")
        }

    override fun isEnabled(viewModel: MainViewModel): Boolean =
        viewModel.isScreenLockedSecurityEnabled.value

    /**
     * This gate is separate from isEnabled. The stored flag can still read true while this returns
     * false, for example after shell permission is lost.
     */
    override fun isToggleEnabled(viewModel: MainViewModel, context: Context): Boolean =
        ShellUtils.hasPermission(context)

    override fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean) {
        // Delegates with the context, and isEnabled later reads the stored value back from
        // isScreenLockedSecurityEnabled.
        viewModel.setScreenLockedSecurityEnabled(enabled, context)
    }
}
