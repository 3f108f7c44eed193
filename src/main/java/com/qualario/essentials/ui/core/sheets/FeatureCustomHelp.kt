/*
 * Help sheets that features bring themselves, by feature id. Shake for help opens a feature's own
 * sheet when it has one here, else the generic FeatureHelpBottomSheet.
 */
package com.qualario.essentials.ui.core.sheets

import androidx.compose.runtime.Composable

object FeatureCustomHelp {
    /** A feature's own help sheet, shown until it calls onDismiss. */
    class Help(val sheet: @Composable (onDismiss: () -> Unit) -> Unit)

    private val helps = mapOf<String, Help>()

    fun forFeature(id: String): Help? = helps[id]
}
