/*
 * Holds one shared composable lambda that draws the 18 dp shield icon; because it lives in an
 * object, the same lambda instance is reused on every reference.
 */
package com.qualario.essentials.island.plugins.timebattery

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.island.ui.components.IslandIcon
import com.qualario.essentials.island.ui.components.islandAccent

internal object `ComposableSingletons$TimeBatteryPluginKt` {

	/** Shield icon tinted with the island accent colour. */
	internal val `lambda$-577240172`: @Composable () -> Unit = {
	IslandIcon(
		R.drawable.rounded_shield_filled_24,
		islandAccent(),
		18.dp
	)
	}
}
