/*
 * The notification channels a feature acts on, as the notification listener has seen them, sorted
 * by name, each with a switch that chooses it; used by the notification snoozing (system channels)
 * and maps power saving (Maps channels) screens. Says so when no channel has been seen yet.
 */
package com.qualario.essentials.ui.features.system

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.res.stringResource
import com.qualario.essentials.R
import com.qualario.essentials.ui.core.cards.IconToggleItem
import com.qualario.essentials.ui.core.containers.RoundedCardContainer
import com.qualario.essentials.viewmodels.MainViewModel

/** [channels] holds (id, name, chosen) triples, already in the order to show. */
@Composable
fun NotificationChannelList(
    viewModel: MainViewModel,
    channels: List<Triple<String, String, Boolean>>,
    onSelect: (String, Boolean) -> Unit
) {
    LaunchedEffect(Unit) { viewModel.loadNotificationChannels() }
    Text(
        stringResource(R.string.notification_channels_title),
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary
    )
    if (channels.isEmpty()) {
        Text(stringResource(R.string.notification_channels_empty), style = MaterialTheme.typography.bodyMedium)
        return
    }
    RoundedCardContainer {
        channels.forEach { (id, name, chosen) ->
            IconToggleItem(
                title = name,
                iconRes = R.drawable.rounded_notification_settings_24,
                isChecked = chosen,
                onCheckedChange = { onSelect(id, it) }
            )
        }
    }
}
