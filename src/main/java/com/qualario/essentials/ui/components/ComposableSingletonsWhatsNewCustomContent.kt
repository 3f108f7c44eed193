/*
 * Supplies fixed pieces of the What's New content, namely two section icons and the watch face
 * section body. Each is one shared lambda that reads only resources.
 */
package com.qualario.essentials.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.qualario.essentials.R

// Composable lambdas used by WhatsNewCustomContent, created once and shared
object `ComposableSingletons$WhatsNewCustomContentKt` {
  /**
   * Passes only a drawable id to SectionIcon.
   */
  internal val watchIcon: @Composable () -> Unit = { SectionIcon(R.drawable.rounded_watch_24) }
  /**
   * Runs in ColumnScope, so the description text and the promo content stack vertically, with the
   * text first.
   */
  internal val whatsNewWatchfaceContent: @Composable ColumnScope.() -> Unit = { androidx.compose.material3.Text(
      text = stringResource(R.string.whats_new_watchface_desc),
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.bodyMedium
    )
    EssentialsWatchfacePromoContent()
  }
  /**
   * Same pattern as the watch icon, with a different drawable.
   */
  internal val vibrateIcon: @Composable () -> Unit = { SectionIcon(R.drawable.rounded_mobile_vibrate_24) }
}
