/*
 * The "Your Android" page: what this phone is (maker, model, Android version and API level) and
 * the export of its app list, the apps the user installed or updated, to a JSON document the user
 * picks with the system's document picker (YourAndroidViewModel.exportAppList, which reports the
 * result with a toast). The button waits while an export runs.
 */
package com.qualario.essentials.ui.activities

import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.material3.Text
import androidx.lifecycle.viewmodel.compose.viewModel
import com.qualario.essentials.R
import com.qualario.essentials.ui.core.cards.IconToggleItem
import com.qualario.essentials.ui.core.containers.RoundedCardContainer

@Composable
fun YourAndroidScreen(
    modifier: Modifier = Modifier,
    viewModel: YourAndroidViewModel = viewModel()
) {
    val context = LocalContext.current
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) viewModel.exportAppList(context, uri)
    }
    Column(modifier = modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        RoundedCardContainer {
            IconToggleItem(
                title = "${Build.MANUFACTURER} ${Build.MODEL}",
                iconRes = R.drawable.rounded_mobile_lock_portrait_24,
                description = stringResource(R.string.your_android_version, Build.VERSION.RELEASE, Build.VERSION.SDK_INT),
                showToggle = false
            )
        }
        Button(
            onClick = { exportLauncher.launch("apps-${Build.MODEL}.json") },
            enabled = !viewModel.isExportingAppList.value,
            modifier = Modifier.fillMaxWidth()
        ) { Text(stringResource(R.string.your_android_export_app_list)) }
    }
}
