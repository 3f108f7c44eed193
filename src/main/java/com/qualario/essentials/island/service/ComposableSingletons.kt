/*
 * Keeps fixed composable lambdas as fields of an object, so each is built once and the same
 * instance is reused wherever it is passed. Four fields draw the same unread-notification icon at
 * a fixed 24dp or 18dp. One field scales the icon to a size handed in by the caller. The last one
 * lays out a sample title and body inside an expanded island, with padding taken from the scope's
 * spec.
 */
package com.qualario.essentials.island.service

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.island.model.IslandExpandedScope
import com.qualario.essentials.island.ui.components.IslandIcon

internal object ComposableSingletons {
  internal val unreadIcon24: @Composable () -> Unit =
      @Composable {
          IslandIcon(
              res = R.drawable.rounded_notifications_unread_24,
              size = 24.dp)
        }

  internal val previewLineIcon: @Composable () -> Unit =
      @Composable {
          IslandIcon(
              res = R.drawable.rounded_notifications_unread_24,
              size = 18.dp)
        }

  /**
   * The icon is drawn at 70% of the size it receives, so a 40dp slot gives a 28dp icon.
   */
  internal val unreadIconScaled: @Composable (Dp) -> Unit =
      @Composable { size ->
          IslandIcon(
              res = R.drawable.rounded_notifications_unread_24,
              size = size * 0.7f)
        }

  internal val unreadIcon18: @Composable () -> Unit =
      @Composable {
          IslandIcon(
              res = R.drawable.rounded_notifications_unread_24,
              size = 18.dp)
        }

  /**
   * The padding stacks in three layers: the spec's outset on every side, then 20dp horizontally,
   * then expandedTopPadding plus compactHeight on top and expandedBottomPadding at the bottom. The
   * extra top inset keeps the text clear of a band as tall as the compact island.
   */
  internal val previewExpandedContent: @Composable (IslandExpandedScope) -> Unit =
      @Composable { scope ->
          Column(
              modifier = Modifier
                  .padding(scope.spec.expandedOutset)
                  .padding(horizontal = 20.dp)
                  .padding(
                      top = scope.spec.expandedTopPadding + scope.spec.compactHeight,
                      bottom = scope.spec.expandedBottomPadding),
              verticalArrangement = Arrangement.Top,
              horizontalAlignment = Alignment.Start) {
              // Both strings come from resources, so the sample follows the device locale.
              Text(
                  text = stringResource(R.string.island_preview_sample_title),
                  style = MaterialTheme.typography.titleMedium)
              Text(
                  text = stringResource(R.string.island_preview_sample_text),
                  style = MaterialTheme.typography.bodyMedium)
            }
        }

  internal val unreadIcon24Spare: @Composable () -> Unit =
      @Composable {
          IslandIcon(
              res = R.drawable.rounded_notifications_unread_24,
              size = 24.dp)
        }
}
