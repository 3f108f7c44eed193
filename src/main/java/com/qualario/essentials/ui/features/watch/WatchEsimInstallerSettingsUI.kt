/*
 * The eSIM installer's page: one button that opens the WatchEsimInstallSheet, where the code is
 * scanned or typed and handed to the watch's companion app. The sheet closes itself after a
 * hand-off or when dismissed.
 */
package com.qualario.essentials.ui.features.watch

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R

@Composable
fun WatchEsimInstallerSettingsUI() {
    var showSheet by remember { mutableStateOf(false) }
    Button(
        onClick = { showSheet = true },
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
    ) {
        Icon(painter = painterResource(R.drawable.rounded_qr_code_24), contentDescription = null)
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = stringResource(R.string.watch_esim_open_sheet))
    }
    if (showSheet) {
        WatchEsimInstallSheet(onDismissRequest = { showSheet = false })
    }
}
