/*
 * Holds five composable lambdas, each built once as a field of this single object, so every caller
 * shares the same instance. Three show a ConnectedTextLabel with a localized string, and two show
 * the coffee drawable through IslandIcon, tinted with islandAccent.
 */
package com.qualario.essentials.island.plugins.caffeinate

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.island.ui.components.ConnectedTextLabel
import com.qualario.essentials.island.ui.components.IslandIcon
import com.qualario.essentials.island.ui.components.islandAccent

// Shared composable lambdas used by the caffeinate island plugin
internal object `ComposableSingletons$CaffeinatePluginKt` {
    /**
     * stringResource resolves during composition, so the title follows the current locale and
     * configuration.
     */
    internal val presetsLabel: @Composable (() -> Unit) = { ConnectedTextLabel(
            text = stringResource(R.string.caffeinate_timeout_presets_title)
        ) }

    /**
     * Label for the stop action, resolved the same way as the title above.
     */
    internal val stopLabel: @Composable (() -> Unit) = { ConnectedTextLabel(
            text = stringResource(R.string.action_stop)
        ) }

    /**
     * Label whose text comes from the island_progress_open resource.
     */
    internal val openLabel: @Composable (() -> Unit) = { ConnectedTextLabel(
            text = stringResource(R.string.island_progress_open)
        ) }

    /**
     * Fixes the icon box at 18 dp, unlike the lambda below, which uses the same drawable and tint.
     */
    internal val compactCoffeeIcon: @Composable (() -> Unit) = { IslandIcon(
            res = R.drawable.rounded_coffee_24,
            tint = islandAccent(),
            size = 18.dp
        ) }

    /**
     * Passes no size, so the icon takes IslandIcon's default size.
     */
    internal val coffeeIcon: @Composable (() -> Unit) = { IslandIcon(
            res = R.drawable.rounded_coffee_24,
            tint = islandAccent()
        ) }
}
