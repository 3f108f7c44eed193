/*
 * The link actions sheet. LinkPickerAdapter is the activity a tapped link (ACTION_VIEW of an http
 * or https address) or a shared text with a link (ACTION_SEND) opens; it shows LinkPickerSheet for
 * the link and finishes when the sheet closes. The sheet shows the page's preview (image, title,
 * description) when "show preview" is on, and the apps that open the link and those it can be
 * shared to; tapping an app hands the link to it. loadLinkDetails fills the lists, then the
 * preview. Below the preview, FloatingWithFragment shortens the link.
 */
package com.qualario.essentials.ui.components.linkActions

import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.util.Patterns
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import coil.compose.AsyncImage
import com.qualario.essentials.R
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.ui.core.sheets.EssentialsBottomSheet
import com.qualario.essentials.ui.theme.EssentialsTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

class LinkPickerAdapter : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val link = when (intent.action) {
            Intent.ACTION_SEND -> intent.getStringExtra(Intent.EXTRA_TEXT)
                ?.let { Patterns.WEB_URL.matcher(it) }?.takeIf { it.find() }?.group()
                ?.let { if (it.contains("://")) it else "https://$it" }
            else -> intent.dataString
        }
        if (link == null) {
            finish()
            return
        }
        setContent {
            EssentialsTheme {
                LinkPickerSheet(Uri.parse(link), onDismiss = { finish() })
            }
        }
    }
}

@Composable
fun LinkPickerSheet(uri: Uri, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val settings = remember { SettingsRepository(context) }
    val currentUri = remember { mutableStateOf(uri) }
    val openWith = remember { mutableStateOf(emptyList<ResolvedAppInfo>()) }
    val shareWith = remember { mutableStateOf(emptyList<ResolvedAppInfo>()) }
    val isLoadingApps = remember { mutableStateOf(true) }
    val preview = remember { mutableStateOf<LinkPreviewData?>(null) }
    val isLoadingPreview = remember { mutableStateOf(true) }
    var showPreview by remember { mutableStateOf(settings.getBoolean(KEY_SHOW_PREVIEW, true)) }

    LaunchedEffect(currentUri.value) {
        withContext(Dispatchers.IO) {
            coroutineScope {
                loadLinkDetails(context, currentUri, openWith, shareWith, isLoadingApps, preview, isLoadingPreview)
            }
        }
    }

    EssentialsBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(currentUri.value.toString(), style = MaterialTheme.typography.bodySmall, maxLines = 2)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) { `ComposableSingletons$LinkPickerAdapterKt`.showPreviewText() }
                Switch(checked = showPreview, onCheckedChange = {
                    showPreview = it
                    settings.putBoolean(KEY_SHOW_PREVIEW, it)
                })
            }
            preview.value?.takeIf { showPreview }?.let { LinkPreview(it) }
            FloatingWithFragment(currentUri.value.toString())

            AppSection(R.string.link_open_with, openWith.value) { app ->
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, currentUri.value)
                        .setClassName(app.resolveInfo.activityInfo.packageName, app.resolveInfo.activityInfo.name)
                )
                onDismiss()
            }
            AppSection(R.string.link_share_to, shareWith.value) { app ->
                context.startActivity(
                    Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, currentUri.value.toString())
                        .setClassName(app.resolveInfo.activityInfo.packageName, app.resolveInfo.activityInfo.name)
                )
                onDismiss()
            }
        }
    }
}

/** The page's image above its title and description. */
@Composable
private fun LinkPreview(data: LinkPreviewData) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        data.imageUrl?.let {
            AsyncImage(
                model = it,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxWidth().heightIn(max = 180.dp)
            )
        }
        data.title?.let { Text(it, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold) }
        data.description?.let {
            Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** A heading and one row per app, each with its icon and label; nothing when [apps] is empty. */
@Composable
private fun AppSection(titleRes: Int, apps: List<ResolvedAppInfo>, onPick: (ResolvedAppInfo) -> Unit) {
    if (apps.isEmpty()) return
    Text(
        stringResource(titleRes),
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(top = 8.dp)
    )
    apps.forEach { app ->
        val context = LocalContext.current
        val icon: MutableState<Drawable?> = remember(app) { mutableStateOf(null) }
        LaunchedEffect(app) { loadAppIcon(app, context, icon) }
        Row(
            modifier = Modifier.fillMaxWidth().clickable { onPick(app) }.padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            icon.value?.let {
                Image(it.toBitmap(96, 96).asImageBitmap(), contentDescription = null, modifier = Modifier.size(32.dp))
            }
            Text(app.label, style = MaterialTheme.typography.bodyLarge)
        }
    }
}

private const val KEY_SHOW_PREVIEW = "link_preview_show_preview"
