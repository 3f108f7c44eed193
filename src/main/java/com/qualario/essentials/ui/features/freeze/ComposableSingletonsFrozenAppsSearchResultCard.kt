/*
 * Holds two fixed composable lambdas as single shared instances, so every caller reuses the same
 * objects instead of building new ones. One draws the view-all label and the other a small chevron
 * icon.
 */
package com.qualario.essentials.ui.features.freeze

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.qualario.essentials.R

object `ComposableSingletons$FrozenAppsSearchResultCardKt` {
  internal val viewAllText: @Composable () -> Unit =
      {
        Text(
            stringResource(R.string.action_view_all),
            style = MaterialTheme.typography.labelMedium,
        )
      }

  /**
   * The icon passes null as its content description, so accessibility services treat it as
   * decorative.
   */
  internal val viewAllIcon: @Composable () -> Unit =
      {
        Icon(
            painterResource(R.drawable.rounded_chevron_right_24),
            null,
            Modifier.size(16.dp),
        )
        Unit
      }
}
