/*
 * Shows a modal bottom sheet that loads the saved backups off the main thread and lets the user
 * pick one. The backup list stays null while loading, so no rows and no empty-state message render
 * until AutoBackupManager.listBackups returns. Tapping a row passes that entry's uri to
 * onBackupSelected; nothing here closes the sheet, so hiding it is left to the caller through
 * onDismissRequest.
 */
package com.qualario.essentials.ui.features.system

import android.net.Uri
import android.text.format.DateUtils
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.utils.AutoBackupManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Bottom sheet that lists the available backups and lets the user pick one,
 * or fall back to choosing a file elsewhere via [onPickCustom].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ImportBackupPickerSheet(
    onDismissRequest: () -> Unit,
    onBackupSelected: (Uri) -> Unit,
    onPickCustom: () -> Unit
) {
    val context = LocalContext.current
    // With skipPartiallyExpanded set, the sheet opens straight to full height with no
    // half-expanded stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Null means the load has not finished, which is kept apart from an empty list meaning there
    // are no backups; remember keeps the value across recompositions.
    var backups by remember { mutableStateOf<List<AutoBackupManager.BackupEntry>?>(null) }

    // Keyed on Unit, the load runs once each time the sheet enters composition rather than on
    // every recomposition; the file listing runs on the IO dispatcher, and its result is assigned
    // back here once it returns.
    LaunchedEffect(Unit) {
        backups = withContext(Dispatchers.IO) { AutoBackupManager.listBackups(context) }
    }

    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.surfaceContainerHigh
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Text(
                stringResource(R.string.import_backup_picker_title),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(start = 16.dp, bottom = 12.dp)
            )

            // Copying the delegated state into a local val lets Kotlin smart-cast it to non-null
            // and ensures the empty check and the rows below use the same list.
            val list = backups
            // The null check keeps the "none" message from flashing while the load is still in
            // progress.
            if (list != null && list.isEmpty()) {
                Text(
                    stringResource(R.string.import_backup_none),
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(16.dp)
                )
            }

            list?.forEachIndexed { idx, entry ->
                // First and last items get rounder outer corners
                val topCorner = if (idx == 0) 24.dp else 4.dp
                // With three entries, index 0 gets 24dp top corners, index 2 gets 24dp bottom
                // corners, and every other corner is 4dp, so the rows read as one rounded group; a
                // single entry gets 24dp on all four corners.
                val bottomCorner = if (idx == list.size - 1) 24.dp else 4.dp
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            MaterialTheme.colorScheme.surfaceBright,
                            RoundedCornerShape(
                                topStart = topCorner,
                                topEnd = topCorner,
                                bottomStart = bottomCorner,
                                bottomEnd = bottomCorner
                            )
                        )
                        .clickable { onBackupSelected(entry.uri) }
                        .padding(16.dp),
                    verticalArrangement = Arrangement.Top
                ) {
                    // entry.modified is passed as epoch milliseconds, and formatDateTime renders
                    // the date, time and year in the device's locale.
                    Text(
                        DateUtils.formatDateTime(
                            context,
                            entry.modified,
                            DateUtils.FORMAT_SHOW_DATE or
                                DateUtils.FORMAT_SHOW_TIME or
                                DateUtils.FORMAT_SHOW_YEAR
                        ),
                        style = MaterialTheme.typography.bodyLarge
                    )
                    Text(
                        entry.name,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }

            // This full-width button sits below the list and hands control to onPickCustom.
            Button(
                onClick = onPickCustom,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp)
            ) {
                Text(stringResource(R.string.import_backup_pick_file))
            }
        }
    }
}
