/*
 * What's new in this version, as the settings' What's new sheet shows it: one section per new
 * feature, each with its icon, its title and its body. The watch face section has its promo card
 * (open the watch face's store page on the watch); the call vibrations section its description.
 * The fixed slots come from ComposableSingletons$WhatsNewCustomContentKt, which stands under the
 * name the Compose compiler would give this file's own singletons, so the lambdas written here all
 * capture a value and none is hoisted.
 */
package com.qualario.essentials.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R

@Composable
fun WhatsNewCustomContent(modifier: Modifier = Modifier) {
    val slots = `ComposableSingletons$WhatsNewCustomContentKt`
    val vibrationsDesc = stringResource(R.string.feat_call_vibrations_desc)
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(24.dp)) {
        WhatsNewSection(slots.watchIcon, stringResource(R.string.watch_watchface_title), slots.whatsNewWatchfaceContent)
        WhatsNewSection(slots.vibrateIcon, stringResource(R.string.feat_call_vibrations_title)) {
            Text(
                text = vibrationsDesc,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

/** A section: [icon] beside [title], then [content] below. */
@Composable
private fun WhatsNewSection(icon: @Composable () -> Unit, title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            icon()
            Text(title, style = MaterialTheme.typography.titleMedium)
        }
        content()
    }
}
