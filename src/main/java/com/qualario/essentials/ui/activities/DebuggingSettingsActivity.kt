/*
 * An activity that shows DebuggingSettingsOverlay, the debugging sheet (USB and wireless
 * debugging switches, the debugging tile's tap action, developer options), in the app's theme.
 * Dismissing the sheet finishes the activity. As the app's only QS_TILE_PREFERENCES activity it
 * receives the long press of each of the app's tiles; one for another tile than USB debugging
 * finishes it without the sheet.
 */
package com.qualario.essentials.ui.activities

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.core.content.IntentCompat
import com.qualario.essentials.services.tiles.UsbDebuggingTileService
import com.qualario.essentials.ui.theme.EssentialsTheme
import com.qualario.essentials.viewmodels.MainViewModel

class DebuggingSettingsActivity : ComponentActivity() {

    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val tile = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_COMPONENT_NAME, ComponentName::class.java)
        if (tile != null && tile.className != UsbDebuggingTileService::class.java.name) return finish()
        setContent {
            EssentialsTheme(pitchBlackTheme = viewModel.isPitchBlackThemeEnabled.value) {
                DebuggingSettingsOverlay(onDismiss = { finish() })
            }
        }
    }
}
