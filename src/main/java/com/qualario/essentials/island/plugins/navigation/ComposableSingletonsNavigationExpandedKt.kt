/*
 * Holds two stored composable lambdas that each draw a ConnectedTextLabel with a localized string:
 * one for the open-app action and one for the exit action.
 */
package com.qualario.essentials.island.plugins.navigation

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.qualario.essentials.R
import com.qualario.essentials.island.ui.components.ConnectedTextLabel

// Label content for the navigation panel's open and exit actions.
internal object `ComposableSingletons$NavigationExpandedKt` {
    /**
     * The string is resolved during composition, so the label text follows the current
     * configuration's locale.
     */
    internal val `lambda$_1992528973`: @Composable () -> Unit = {
        ConnectedTextLabel(stringResource(R.string.island_progress_open))
    }

    internal val `lambda$1606840159`: @Composable () -> Unit = {
        ConnectedTextLabel(stringResource(R.string.island_navigation_exit))
    }
}
