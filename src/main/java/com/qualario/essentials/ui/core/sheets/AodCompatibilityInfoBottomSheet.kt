/*
 * Shows a bottom sheet with a title, two explanatory paragraphs and a full-width close button,
 * stacked in a scrollable column. The close button plays a haptic tick through the current view
 * before calling the caller's onDismissRequest. Dismissing the sheet any other way hands control
 * straight to onDismissRequest without the haptic.
 */
package com.qualario.essentials.ui.core.sheets

import android.view.View
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.utils.HapticUtil

/**
 * Bottom sheet that explains AOD wallpaper compatibility.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AodCompatibilityInfoBottomSheet(
    onDismissRequest: () -> Unit
) {
    // Read at composition time so the click lambda below can pass this view to the haptic helper.
    val view = LocalView.current

    // The same onDismissRequest goes to the sheet itself, so only the close button adds haptic
    // feedback.
    EssentialsBottomSheet(
        onDismissRequest = onDismissRequest,
        content = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 24.dp)
                    .padding(bottom = 32.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = stringResource(R.string.feat_aod_wallpaper_compat_title),
                    style = MaterialTheme.typography.headlineSmall,
                    color = MaterialTheme.colorScheme.onSurface
                )

                // The two paragraphs follow the title in this order, each separated by the
                // column's 16dp spacing.
                Text(
                    text = stringResource(R.string.feat_aod_wallpaper_compat_info_why),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )

                Text(
                    text = stringResource(R.string.feat_aod_wallpaper_compat_info_what),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )

                // Keyed on both the view and the callback, so the lambda is rebuilt only when
                // either changes and Button keeps one instance across recompositions.
                val onDismiss = remember(view, onDismissRequest) {
                    {
                        // Runs before the callback, which may remove this sheet from composition.
                        HapticUtil.performVirtualKeyHaptic(view)
                        onDismissRequest()
                    }
                }

                Button(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) {
                    Text(text = stringResource(R.string.feat_aod_wallpaper_compat_close))
                }
            }
        }
    )
}
