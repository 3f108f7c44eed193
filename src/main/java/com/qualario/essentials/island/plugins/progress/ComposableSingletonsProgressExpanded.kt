/*
 * Holds a composable lambda that shows the localized progress "open" string in a
 * `ConnectedTextLabel`.
 */
package com.qualario.essentials.island.plugins.progress

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.qualario.essentials.R
import com.qualario.essentials.island.ui.components.ConnectedTextLabel

val openLabelContent: @Composable () -> Unit = {
    ConnectedTextLabel(stringResource(R.string.island_progress_open))
}
