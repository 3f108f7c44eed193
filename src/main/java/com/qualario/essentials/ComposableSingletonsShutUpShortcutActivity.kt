/*
 * Shows a full-screen loading indicator inside the app theme. The second lambda gets a
 * MainViewModel, starts its check once with the current context, and reads the pitch-black
 * setting. It then wraps the first lambda, a centered spinner, in EssentialsTheme, which
 * recomposes when that setting changes.
 */
package com.qualario.essentials

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.LoadingIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.qualario.essentials.ui.theme.EssentialsTheme
import com.qualario.essentials.viewmodels.MainViewModel

@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@JvmField
internal val loadingIndicatorContent:
      @Composable ()
      -> Unit = {
          Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Scale only enlarges what is drawn, five times, while the indicator's measured layout
            // size stays the same.
            LoadingIndicator(modifier = Modifier.scale(5f))
          }
      }

@JvmField
internal val shutUpShortcutContent:
      @Composable ()
      -> Unit = {
        val viewModel: MainViewModel = viewModel()
        val context = LocalContext.current
        LaunchedEffect(Unit) {
          // Keyed on Unit, this runs once when the content enters composition, not again on each
          // recomposition.
          viewModel.check(context)
        }
        val isPitchBlackThemeEnabled by viewModel.isPitchBlackThemeEnabled
        EssentialsTheme(pitchBlackTheme = isPitchBlackThemeEnabled, content = loadingIndicatorContent)
      }
