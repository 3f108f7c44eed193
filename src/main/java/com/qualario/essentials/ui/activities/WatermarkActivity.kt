/*
 * Opens the watermark editor with an image that can arrive two ways: shared from another app
 * through a send intent at creation, or chosen later with the system photo picker. Both paths
 * write the Compose-observed initialUri, which goes to the screen together with a view model and
 * callbacks to pick again or finish. The theme follows the pitch-black setting.
 */
package com.qualario.essentials.ui.activities

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.view.WindowCompat
import com.qualario.essentials.ui.composables.watermark.WatermarkScreen
import com.qualario.essentials.ui.theme.EssentialsTheme

class WatermarkActivity : ComponentActivity() {

    /**
     * Held in Compose state so that a picker result arriving after the first composition
     * recomposes the screen with the new image.
     */
    private var initialUri by mutableStateOf<android.net.Uri?>(null)

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity reaches the started state. A cancelled pick delivers null and leaves the current
     * image in place.
     */
    private val pickMedia = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            // Keep read access to the picked image
            val takeFlags: Int = Intent.FLAG_GRANT_READ_URI_PERMISSION
            try {
                // Throws when the provider gave no persistable grant for this URI. The exception
                // is swallowed, and the URI is still assigned below.
                contentResolver.takePersistableUriPermission(uri, takeFlags)
            } catch (e: Exception) {
                // Ignore if the permission can't be taken
            }
            initialUri = uri
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }

        // Handle incoming intent if coming from another app's share
        if (intent?.action == Intent.ACTION_SEND && intent?.type?.startsWith("image/") == true) {
            // Read only during creation, so the shared image becomes the starting value, and any
            // later picker result replaces it.
            val uri = intent?.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)
            if (uri != null) {
                initialUri = uri
            }
        }

        val settingsRepository = com.qualario.essentials.data.repository.SettingsRepository(this);

        setContent {
            val isPitchBlackTheme by settingsRepository.isPitchBlackThemeEnabled().collectAsState(initial = false)

            EssentialsTheme(
                pitchBlackTheme = isPitchBlackTheme
            ) {
                androidx.compose.material3.Surface(
                    color = androidx.compose.material3.MaterialTheme.colorScheme.surfaceContainer
                ) {
                    val context = androidx.compose.ui.platform.LocalContext.current
                    // Obtained through viewModel(), so it is scoped to this activity and kept
                    // across configuration changes.
                    val viewModel: com.qualario.essentials.viewmodels.WatermarkViewModel =
                        androidx.lifecycle.viewmodel.compose.viewModel(
                            factory = com.qualario.essentials.viewmodels.WatermarkViewModel.provideFactory(context)
                        )
                    WatermarkScreen(
                        initialUri = initialUri,
                        onImageSelected = {
                            pickMedia.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                        },
                        onBack = {
                            finish()
                        },
                        viewModel = viewModel
                    )
                }
            }
        }
    }
}
