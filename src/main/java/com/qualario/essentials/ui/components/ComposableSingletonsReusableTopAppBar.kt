/*
 * Holds fixed Compose content for the top app bar as shared lambdas, so every recomposition reuses
 * the same instances. Each lambda reads only resources and no outside state, so no call order
 * matters.
 */
package com.qualario.essentials.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.qualario.essentials.R

// Composable lambdas used by ReusableTopAppBar, created once and shared
object `ComposableSingletons$ReusableTopAppBarKt` {
  /**
   * No-op actions slot for callers that put nothing after the title.
   */
  internal val emptyRowContent: @Composable RowScope.() -> Unit = {}
  // Update icon with a small red dot in the top end corner
  internal val boxWithIconContent: @Composable () -> Unit = {
    Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
      // The 24dp icon is the larger child, so it sets the size of the outer Box.
      Icon(modifier = Modifier.size(24.dp), painter = painterResource(id = R.drawable.rounded_mobile_arrow_down_24), contentDescription = stringResource(id = R.string.update_available_title))
      // Its own TopEnd alignment overrides the Box's TopStart, so the 10dp dot sits over the
      // icon's top right corner.
      Box(modifier = Modifier.size(10.dp).align(alignment = Alignment.TopEnd).background(color = Color.Red, shape = CircleShape))
    }
  }
  internal val signOutText: @Composable () -> Unit = { androidx.compose.material3.Text(
    stringResource(R.string.action_sign_out)
  )}
  /**
   * A null description marks the icon as decorative, so screen readers skip it.
   */
  internal val logoutIcon: @Composable () -> Unit = { Icon(painter = painterResource(id = R.drawable.rounded_logout_24), contentDescription = null)}
  /**
   * Unlike the logout icon, this one has a localized description that screen readers announce.
   */
  internal val settingsIcon: @Composable () -> Unit = { Icon(modifier = Modifier.size(24.dp), painter = painterResource(id = R.drawable.rounded_settings_heart_24), contentDescription = stringResource(id = R.string.content_desc_settings))}
}
