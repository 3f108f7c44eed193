/*
 * Hosts the wallpaper page (the live video wallpaper, the always-on-display wallpaper, staging)
 * under a top bar with back, in the app's theme with the pitch-black setting.
 */
package com.qualario.essentials.ui.activities

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.ui.components.ReusableTopAppBar
import com.qualario.essentials.ui.composables.wallpaper.WallpaperScreen
import com.qualario.essentials.ui.theme.EssentialsTheme
import com.qualario.essentials.viewmodels.MainViewModel

/**
 * Shows the wallpaper screen inside a Scaffold whose top bar has a back button that finishes the
 * activity. The activity-scoped view model supplies the pitch-black theme flag and is passed to
 * WallpaperScreen.
 */
class WallpaperActivity : ComponentActivity() {

    /**
     * viewModels() creates the view model lazily on first use and keeps it across configuration
     * changes of this activity.
     */
    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge is turned on before setContent, so the Scaffold's padding carries the
        // system bar insets.
        enableEdgeToEdge()
        setContent {
            EssentialsTheme(pitchBlackTheme = viewModel.isPitchBlackThemeEnabled.value) {
                // The Scaffold padding comes before the scroll, so content starts below the top
                // bar. The final 16dp sits inside the scroll and moves with the content.
                Scaffold(topBar = {
                    ReusableTopAppBar(
                        title = stringResource(R.string.feat_daily_wallpaper_title),
                        showBackButton = true,
                        onBackClick = { finish() },
                        scrollBehavior = null
                    )
                }) { padding ->
                    WallpaperScreen(
                        viewModel,
                        Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)
                    )
                }
            }
        }
    }
}
