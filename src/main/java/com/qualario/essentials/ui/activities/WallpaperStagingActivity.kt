/*
 * Hosts the wallpaper staging screen full screen behind the system bars. Its theme follows the
 * pitch-black setting read from a settings repository, and the screen receives that same
 * repository. The screen's back action finishes the activity.
 */
package com.qualario.essentials.ui.activities

import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.core.view.WindowCompat
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.ui.features.wallpaper.WallpaperStagingScreen
import com.qualario.essentials.ui.theme.EssentialsTheme

class WallpaperStagingActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The property exists only from API 29, hence the version check. Setting it to false
            // stops the system from drawing a contrast scrim behind the navigation bar.
            window.isNavigationBarContrastEnforced = false
        }

        val settingsRepository = SettingsRepository(this)

        setContent {
            // Starts as false, so the first frame uses the regular theme until the flow's first
            // value arrives and recomposes.
            val isPitchBlackTheme by settingsRepository.isPitchBlackThemeEnabled()
                .collectAsState(initial = false)

            EssentialsTheme(
                pitchBlackTheme = isPitchBlackTheme
            ) {
                Surface(color = MaterialTheme.colorScheme.surfaceContainer) {
                    WallpaperStagingScreen(
                        onBack = { finish() },
                        settingsRepository = settingsRepository
                    )
                }
            }
        }
    }
}
