/*
 * Wraps one app pick as a plain function value: calling it plays a haptic, reports the app, then
 * dismisses the sheet.
 */
package com.qualario.essentials.ui.core.sheets

import android.view.View
import com.qualario.essentials.domain.model.NotificationApp
import com.qualario.essentials.utils.HapticUtil

internal class SingleAppTapAction(
    private val view: View,
    private val onAppSelected: (NotificationApp) -> Unit,
    private val app: NotificationApp,
    private val onDismissRequest: () -> Unit
) : () -> Unit {
    override fun invoke() {
        performSelection()
    }

    /**
     * The order is fixed: haptic, then onAppSelected, then onDismissRequest.
     */
    fun performSelection() {
        HapticUtil.performVirtualKeyHaptic(view)
        onAppSelected(app)
        onDismissRequest()
    }
}
