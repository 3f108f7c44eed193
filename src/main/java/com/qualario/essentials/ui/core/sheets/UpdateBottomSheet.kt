/*
 * A sheet about one release: its version, whether it is an update, and its notes (a tracked
 * repository's release notes, or the changelog of the app's own update), with a loading indicator
 * while the notes are fetched. Buttons open the release page and the download link in the browser
 * when the release has them; every way out calls onDismiss.
 */
package com.qualario.essentials.ui.core.sheets

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.domain.model.UpdateInfo
import com.qualario.essentials.utils.AutoBackupManager

@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun UpdateBottomSheet(
    updateInfo: UpdateInfo,
    isLoadingNotes: Boolean,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val open = { url: String ->
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        onDismiss()
    }
    EssentialsBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp)
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text(updateInfo.versionName, style = MaterialTheme.typography.headlineSmall)
            if (updateInfo.isUpdateAvailable) {
                Text(stringResource(R.string.update_available_title), color = MaterialTheme.colorScheme.primary)
            }
            Text(stringResource(R.string.label_release_notes), style = MaterialTheme.typography.titleMedium)
            if (isLoadingNotes) {
                LoadingIndicator(Modifier.align(Alignment.CenterHorizontally))
            } else {
                Text(
                    updateInfo.releaseNotes.ifBlank { updateInfo.changelog },
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (updateInfo.htmlUrl.isNotBlank()) {
                    OutlinedButton(onClick = { open(updateInfo.htmlUrl) }, modifier = Modifier.weight(1f)) {
                        Text(stringResource(R.string.update_sheet_view_release))
                    }
                }
                if (updateInfo.downloadUrl.isNotBlank()) {
                    Button(onClick = { AutoBackupManager.backupBeforeUpdate(context); open(updateInfo.downloadUrl) }, modifier = Modifier.weight(1f)) {
                        Text(stringResource(R.string.update_sheet_download))
                    }
                }
            }
        }
    }
}
