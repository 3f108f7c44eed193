/*
 * Holds composable lambdas for the expanded one-time-code view: two button labels (copy and
 * dismiss) drawn with ConnectedTextLabel, and a single-line body-styled heading. Each one reads
 * its text from string resources while composing, so the labels follow the current locale.
 */
package com.qualario.essentials.island.plugins.notifications

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.qualario.essentials.R
import com.qualario.essentials.island.ui.IslandTextStyles
import com.qualario.essentials.island.ui.components.ConnectedTextLabel

internal object ComposableSingletonsOtpExpanded {

    val copyLabel: @Composable () -> Unit = {
        ConnectedTextLabel(
            text = stringResource(id = R.string.island_otp_copy),
        )
    }

    val dismissLabel: @Composable () -> Unit = {
        ConnectedTextLabel(
            text = stringResource(id = R.string.island_otp_dismiss),
        )
    }

    /**
     * The RowScope receiver means this lambda can only run as Row content, and maxLines = 1 keeps
     * the heading on one line.
     */
    val codeHeading: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.island_otp_label),
            maxLines = 1,
            style = IslandTextStyles.body,
        )
    }

}
