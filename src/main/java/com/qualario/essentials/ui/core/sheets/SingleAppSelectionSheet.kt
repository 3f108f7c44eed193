/*
 * A bottom sheet that picks one installed app. It loads the app list in the background (system apps
 * only when showSystemApps is true, never this app itself), shows a spinner meanwhile, and lists
 * the apps by name with a search field that filters on name or package name. Tapping an app plays
 * a key haptic, reports the app through onAppSelected and then calls onDismissRequest, in that
 * order; the caller closes the sheet.
 */
package com.qualario.essentials.ui.core.sheets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.domain.model.NotificationApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * @param showSystemApps also list apps that ship with the system image.
 */
@Composable
fun SingleAppSelectionSheet(
    onDismissRequest: () -> Unit,
    onAppSelected: (NotificationApp) -> Unit,
    showSystemApps: Boolean = false
) {
    val context = LocalContext.current
    val view = LocalView.current
    val apps = remember { mutableStateOf<List<NotificationApp>>(emptyList()) }
    val isLoading = remember { mutableStateOf(true) }
    var query by remember { mutableStateOf("") }

    LaunchedEffect(showSystemApps) {
        isLoading.value = true
        withContext(Dispatchers.IO) {
            loadInstalledApps(context, includeSelf = false, includeSystemApps = showSystemApps, apps = apps, isLoading = isLoading)
        }
    }

    val filteredApps = remember(apps.value, query) {
        val needle = query.trim()
        if (needle.isEmpty()) apps.value
        else apps.value.filter { it.appName.contains(needle, ignoreCase = true) || it.packageName.contains(needle, ignoreCase = true) }
    }
    // One row renderer for the current list; it is rebuilt only when the list or a callback changes.
    val row = remember(filteredApps, view, onAppSelected, onDismissRequest) {
        SingleAppSelectionItem(filteredApps, view, onAppSelected, onDismissRequest)
    }

    EssentialsBottomSheet(onDismissRequest = onDismissRequest) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                text = stringResource(R.string.single_app_selection_title),
                style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.padding(start = 8.dp)
            )
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(stringResource(R.string.app_search_hint)) },
                leadingIcon = { Icon(painterResource(R.drawable.rounded_search_24), contentDescription = null) },
                singleLine = true,
                shape = RoundedCornerShape(24.dp)
            )
            when {
                isLoading.value -> Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                filteredApps.isEmpty() -> Text(
                    text = stringResource(R.string.app_list_empty),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(start = 8.dp)
                )
                else -> LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(24.dp)),
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    items(
                        count = filteredApps.size,
                        key = ItemKeyAt(appKey, filteredApps),
                        contentType = ItemContentTypeAt(NullContentType, filteredApps)
                    ) { index -> row(this, index) }
                }
            }
        }
    }
}

// Rows are keyed by package name, so a row keeps its state while the filter moves it.
private val appKey: (Any) -> Any = { (it as NotificationApp).packageName }
