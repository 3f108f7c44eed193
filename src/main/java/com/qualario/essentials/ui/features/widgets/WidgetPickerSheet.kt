/*
 * The widget stack's picker: a bottom sheet listing the apps that offer widgets (loaded when it
 * opens), with a search over app names. Each app opens to its widgets; while searching, every
 * app shown is open. Picking a widget calls onPick with the app and that one widget and closes
 * the sheet.
 */
package com.qualario.essentials.ui.features.widgets

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.qualario.essentials.ui.core.sheets.EssentialsBottomSheet

@Composable
internal fun WidgetPickerSheet(onDismissRequest: () -> Unit, onPick: (WidgetApp) -> Unit) {
    val context = LocalContext.current
    var apps by remember { mutableStateOf<List<WidgetApp>>(emptyList()) }
    var search by remember { mutableStateOf("") }
    val expanded = remember { mutableStateOf(emptySet<String>()) }
    LaunchedEffect(Unit) { apps = fetchWidgetApps(context) }
    val shown = apps.filter { search.isBlank() || it.label.contains(search.trim(), ignoreCase = true) }
    val pick: (WidgetApp) -> Unit = {
        onPick(it)
        onDismissRequest()
    }
    EssentialsBottomSheet(onDismissRequest = onDismissRequest) {
        OutlinedTextField(
            value = search,
            onValueChange = { search = it },
            label = `ComposableSingletons$WidgetPickerSheetKt`.searchLabel,
            leadingIcon = `ComposableSingletons$WidgetPickerSheetKt`.searchIcon,
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
        )
        val content = WidgetItemContent(shown, search, expanded, pick, shown)
        LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 560.dp).padding(horizontal = 16.dp)) {
            items(
                count = shown.size,
                key = KeyForIndex({ (it as WidgetApp).widgets.first().provider.packageName }, shown),
                contentType = ContentTypeForIndex(DefaultItemKey, shown)
            ) { index ->
                with(content) { Content(index) }
            }
        }
    }
}
