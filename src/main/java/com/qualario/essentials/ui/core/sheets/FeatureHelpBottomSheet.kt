/*
 * The generic help sheet of a feature: its title and description above its help image or video
 * (FeatureHelpMediaViewer, when the help index has one). Counted by HelpSheetTracker while open.
 */
package com.qualario.essentials.ui.core.sheets

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.ui.core.media.FeatureHelpMediaViewer
import com.qualario.essentials.viewmodels.MainViewModel

/**
 * Track runs before the sheet is built, so the open count covers the whole time this composable is
 * in composition.
 */
@Composable
fun FeatureHelpBottomSheet(onDismissRequest: () -> Unit, feature: Feature, viewModel: MainViewModel) {
    HelpSheetTracker.Track()
    EssentialsBottomSheet(onDismissRequest = onDismissRequest) {
        Text(
            text = stringResource(feature.titleRes),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 24.dp)
        )
        // A resource id of 0 is never valid on Android, so a feature without a description shows
        // only its title and media.
        if (feature.descriptionRes != 0) {
            Text(
                text = stringResource(feature.descriptionRes),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp)
            )
        }
        // The viewer gets the feature and view model itself and decides whether there is media to
        // show.
        FeatureHelpMediaViewer(feature, viewModel, Modifier.padding(horizontal = 24.dp, vertical = 16.dp))
    }
}
