/*
 * Keeps one composable lambda in an object so the same instance is reused; it draws an about card
 * for the lock screen clock settings with the toggle hidden and isChecked fixed to false.
 */
package com.qualario.essentials.ui.features.system

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.qualario.essentials.R
import com.qualario.essentials.ui.core.cards.IconToggleItem

object `ComposableSingletons$LockScreenClockSettingsUIKt` {
    /**
     * The no-op handler is wrapped in remember so IconToggleItem gets the same function instance
     * on every recomposition.
     */
    internal val aboutItem: @Composable (ColumnScope.() -> Unit) = {
        IconToggleItem(
            iconRes = R.drawable.rounded_info_24,
            title = stringResource(R.string.about_title),
            description = stringResource(R.string.about_desc_lock_screen_clock),
            isChecked = false,
            // Informational item only; toggling has no effect.
            onCheckedChange = remember<Function1<Boolean, Unit>> {
                {  }
            },
            showToggle = false
        )
    }
}
