/*
 * An activity that shows DebuggingSettingsOverlay, the debugging sheet (USB and wireless
 * debugging switches, the debugging tile's tap action, developer options), in the app's theme.
 * Dismissing the sheet finishes the activity.
 */
package com.qualario.essentials.ui.activities

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.qualario.essentials.ui.theme.EssentialsTheme
import com.qualario.essentials.viewmodels.MainViewModel

class DebuggingSettingsActivity : ComponentActivity() {

    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            EssentialsTheme(pitchBlackTheme = viewModel.isPitchBlackThemeEnabled.value) {
                DebuggingSettingsOverlay(onDismiss = { finish() })
            }
        }
    }
}
