/*
 * Holds two fixed composable lambdas that run in a lazy list item scope: one draws a centered
 * header with a bold title and a muted subtitle, both read from string resources, and the other
 * adds blank space. Neither captures outside state, so each instance is built once and shared by
 * every use.
 */
package com.qualario.essentials.ui.core.sheets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.qualario.essentials.R

internal object ComposableSingletonsLicensesBottomSheetKt {
  internal val creditsHeader: @Composable LazyItemScope.() -> Unit = {
    Column(modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
      // Title uses bold headlineSmall on onSurface, and the subtitle uses onSurfaceVariant so it
      // reads as secondary. Spacing adds up to 8 dp above the title, 4 dp between the lines, and
      // 16 dp below the subtitle (its own 8 plus the column's 8).
      Text(text = stringResource(R.string.licenses_credits_title), modifier = Modifier.padding(top = 8.dp, bottom = 4.dp), color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
      Text(text = stringResource(R.string.licenses_credits_subtitle), modifier = Modifier.padding(bottom = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
  }

  /**
   * A 32 dp spacer as its own list item, giving a fixed gap.
   */
  internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(32.dp))
  }
}
