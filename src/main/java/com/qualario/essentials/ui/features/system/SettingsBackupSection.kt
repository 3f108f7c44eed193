/*
 * The backup section of the app's settings: the automatic backup schedule and folder
 * (AutoBackupSetting), export of every setting to a JSON document the user picks, and import,
 * which first offers the saved automatic backups (ImportBackupPickerSheet) and otherwise any
 * document. An import replaces the settings it holds; each outcome is told with a toast. Last, the
 * way to move the settings to another phone nearby (HoryvoSwitchActivity).
 */
package com.qualario.essentials.ui.features.system

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.switcher.HoryvoSwitchActivity

/**
 * Backup controls for the settings screen. Both import paths, a saved automatic backup or a
 * document the user picks, end in the local `import`. Export writes through the document the user
 * creates.
 */
@Composable
fun SettingsBackupSection() {
    val context = LocalContext.current
    var showImportPicker by remember { mutableStateOf(false) }

    // Hides the backup sheet first, so it closes whatever the outcome. Three things count as
    // failure: a null stream (through `!!`), a read error, or an exception thrown by
    // `importConfigs`. Otherwise the Boolean that `importConfigs` returns picks the toast.
    fun import(uri: Uri) {
        showImportPicker = false
        // The stream is read synchronously on whichever thread calls `import`.
        val ok = runCatching {
            context.contentResolver.openInputStream(uri)!!.use { SettingsRepository(context).importConfigs(it, true) }
        }.getOrDefault(false)
        Toast.makeText(context, if (ok) R.string.msg_import_success else R.string.msg_import_failed, Toast.LENGTH_SHORT).show()
    }

    // `uri` is null when the user cancels the picker, and then nothing happens. Success here means
    // only that no exception was thrown, because the value `exportConfigs` returns is not checked.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) {
            val ok = runCatching {
                context.contentResolver.openOutputStream(uri)!!.use { SettingsRepository(context).exportConfigs(it) }
            }.isSuccess
            Toast.makeText(context, if (ok) R.string.msg_export_success else R.string.msg_export_failed, Toast.LENGTH_SHORT).show()
        }
    }
    // Opened only from the sheet's "pick custom" path. A cancelled pick gives null and imports
    // nothing.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) import(uri)
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            stringResource(R.string.settings_section_backup),
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.primary
        )
        AutoBackupSetting()
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The string passed is only the suggested file name; the user can change it in the
            // picker.
            OutlinedButton(onClick = { exportLauncher.launch("essentials-settings.json") }, modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.settings_export_title))
            }
            // Import opens the backup picker sheet first, not the document picker.
            OutlinedButton(onClick = { showImportPicker = true }, modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.settings_import_title))
            }
        }
        OutlinedButton(
            onClick = { context.startActivity(Intent(context, HoryvoSwitchActivity::class.java)) },
            modifier = Modifier.fillMaxWidth()
        ) { Text(stringResource(R.string.settings_switch_title)) }
    }

    // The custom path hides the sheet before launching the picker, so the sheet is gone by the
    // time the result arrives. The picker is limited to JSON documents.
    if (showImportPicker) {
        ImportBackupPickerSheet(
            onDismissRequest = { showImportPicker = false },
            onBackupSelected = { import(it) },
            onPickCustom = {
                showImportPicker = false
                importLauncher.launch(arrayOf("application/json"))
            }
        )
    }
}
