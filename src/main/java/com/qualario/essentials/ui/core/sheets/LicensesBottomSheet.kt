/*
 * The open-source credits: a sheet listing the libraries the app is built with and their licences,
 * read from the licences file that ships with the app (res/raw/aboutlibraries.json, a "libraries"
 * list of name and licence). A file that can't be read lists nothing under the header.
 */
package com.qualario.essentials.ui.core.sheets

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.gson.JsonParser
import com.qualario.essentials.R

@Composable
fun LicensesBottomSheet(onDismissRequest: () -> Unit) {
    val context = LocalContext.current
    val libraries = remember {
        runCatching {
            val text = context.resources.openRawResource(R.raw.aboutlibraries).bufferedReader().use { it.readText() }
            JsonParser.parseString(text).asJsonObject.getAsJsonArray("libraries").map {
                val entry = it.asJsonObject
                entry.get("name").asString to entry.get("license")?.asString.orEmpty()
            }
        }.getOrDefault(emptyList())
    }
    EssentialsBottomSheet(onDismissRequest = onDismissRequest) {
        LazyColumn(modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp)) {
            item(content = ComposableSingletonsLicensesBottomSheetKt.creditsHeader)
            items(libraries) { (name, license) ->
                Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                    Text(name, style = MaterialTheme.typography.titleSmall)
                    Text(license, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            item(content = ComposableSingletonsLicensesBottomSheetKt.bottomSpacer)
        }
    }
}
