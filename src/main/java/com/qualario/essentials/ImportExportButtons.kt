/*
 * The App updates screen's two file buttons. Export asks the system's file picker for a new JSON
 * file named tracked_repos.json; Import asks it for an existing JSON file. Each plays a key haptic
 * first; the launchers' callbacks (in AppUpdatesActivity) write or read the tracked list.
 */
package com.qualario.essentials

import android.net.Uri
import android.view.View
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.qualario.essentials.utils.HapticUtil

@Composable
fun ImportExportButtons(
    view: View,
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        FilledTonalButton(
            onClick = {
                HapticUtil.performVirtualKeyHaptic(view)
                exportLauncher.launch("tracked_repos.json")
            },
            modifier = Modifier.weight(1f)
        ) {
            Icon(painterResource(R.drawable.rounded_save_24), null, Modifier.size(ButtonDefaults.IconSize))
            Text(stringResource(R.string.updates_export), Modifier.padding(start = 8.dp))
        }
        FilledTonalButton(
            onClick = {
                HapticUtil.performVirtualKeyHaptic(view)
                importLauncher.launch(arrayOf("application/json"))
            },
            modifier = Modifier.weight(1f)
        ) {
            Icon(painterResource(R.drawable.rounded_download_24), null, Modifier.size(ButtonDefaults.IconSize))
            Text(stringResource(R.string.updates_import), Modifier.padding(start = 8.dp))
        }
    }
}
