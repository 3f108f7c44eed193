/*
 * Renders a settings block for how often automatic backups run and where they are written. Mode
 * and folder state are read once from AutoBackupManager, and every change the user makes is
 * written back through the manager at the same moment the local state changes, so screen and
 * stored values stay in step. Picking an active mode may ask for the legacy storage write
 * permission. The folder row appears only while the mode is not "never" and opens the system
 * document-tree picker, whose result gets a persistable read/write grant before it is stored.
 */
package com.qualario.essentials.ui.features.system

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.qualario.essentials.R
import com.qualario.essentials.ui.theme.shapes
import com.qualario.essentials.utils.AutoBackupManager

@Composable
fun AutoBackupSetting() {
    val context = LocalContext.current
    // remember reads the stored values only on first composition; later changes reach this state
    // only through the handlers below, which also update the manager.
    var mode by remember { mutableStateOf(AutoBackupManager.getMode(context)) }
    var folder by remember { mutableStateOf(AutoBackupManager.getFolder(context)) }
    var expanded by remember { mutableStateOf(false) }

    // Keys are the stored mode values. getMode must return one of them, because the label lookup
    // further down uses first, which throws when no pair matches.
    val modes = listOf(
        "never" to stringResource(R.string.auto_backup_never),
        "updating" to stringResource(R.string.auto_backup_updating),
        "daily" to stringResource(R.string.auto_backup_daily),
        "weekly" to stringResource(R.string.auto_backup_weekly)
    )

    // Permission launcher for legacy storage access
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        // No action needed, mode change will still apply
    }

    // SAF folder picker
    val folderPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri: Uri? ->
        uri?.let {
            // A persistable grant keeps read and write access to the chosen tree across app
            // restarts, not just for this picker result.
            context.contentResolver.takePersistableUriPermission(
                it,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
            // The folder is saved before local state changes, so the label only ever shows a
            // folder the manager already holds.
            AutoBackupManager.setFolder(context, it)
            folder = it
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surfaceBright, shapes.extraSmall)
                .clickable { expanded = true }
                .padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                stringResource(R.string.auto_backup_title),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge
            )
            Box {
                Text(
                    modes.first { it.first == mode }.second,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodyMedium
                )
                // Placed inside the Box so the menu anchors to the current mode label rather than
                // the whole row.
                DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                    modes.forEach { (key, label) ->
                        DropdownMenuItem(
                            text = { Text(label) },
                            onClick = {
                                expanded = false
                                mode = key
                                AutoBackupManager.setMode(context, key)
                                if (key != "never" && AutoBackupManager.needsLegacyStoragePermission()) {
                                    // The permission is requested only when an active mode is
                                    // chosen, the manager reports that legacy storage is needed,
                                    // and the permission is not yet granted; already granted means
                                    // no prompt.
                                    val perm = Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    val granted = ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED
                                    if (!granted) {
                                        permissionLauncher.launch(perm)
                                    }
                                }
                            }
                        )
                    }
                }
            }
        }

        // Folder picker (shown only when mode is active)
        if (mode != "never") {
            // Only shown for active modes, since "never" writes no backups and needs no folder.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surfaceBright, shapes.extraSmall)
                    .clickable {
                        // A null starting location lets the picker open wherever the system
                        // chooses.
                        folderPickerLauncher.launch(null)
                    }
                    .padding(16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    stringResource(R.string.auto_backup_folder),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyLarge
                )
                // Shows the text after the last colon of the tree URI's last path segment, so a
                // segment "primary:Documents/Backups" displays "Documents/Backups". No folder, or
                // a missing or blank segment, falls back to the default label.
                Text(
                    text = folder?.let { uri ->
                        val seg = uri.lastPathSegment?.substringAfterLast(':')
                        seg?.takeIf { it.isNotBlank() }
                    } ?: "Downloads/essentials-backups",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}
