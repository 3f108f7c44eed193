/*
 * Keeps two shared composable lambdas that each render a ConnectedTextLabel. One shows the stop
 * action text and the other the progress-open text, and each string is resolved at composition
 * time.
 */
package com.qualario.essentials.island.plugins.travel

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.qualario.essentials.R
import com.qualario.essentials.island.ui.components.ConnectedTextLabel

internal object `ComposableSingletons$TravelPluginKt` {
	internal val stopLabel: @Composable () -> Unit = {
	ConnectedTextLabel(stringResource(R.string.action_stop))
	}

	internal val openLabel: @Composable () -> Unit = {
	ConnectedTextLabel(stringResource(R.string.island_progress_open))
	}
}
