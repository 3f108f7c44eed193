/*
 * Holds one fixed download-icon lambda, created once so the automation sheet can reuse the same
 * instance.
 */
package com.qualario.essentials.ui.core.sheets

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

import com.qualario.essentials.R

/* Shared composable lambdas used by NewAutomationSheet */
object ComposableSingletonsNewAutomationSheetKt {

    /**
     * The content description is a literal string rather than a resource, so it is the same in
     * every locale.
     */
    internal val `lambda$930227792`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.rounded_download_24),
            contentDescription = "Import Automation"
        )
    }
}
