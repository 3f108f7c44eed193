/*
 * Explains the "like current song" action: it presses the like button of the playing media
 * session's notification, so it needs notification access; the sheet shows whether the app has
 * it and opens the system page that grants it.
 */
package com.qualario.essentials.ui.features.system

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.ui.core.sheets.EssentialsBottomSheet
import com.qualario.essentials.viewmodels.MainViewModel

/**
 * context is passed in rather than read from LocalContext, and it is the one that starts the
 * settings activity; FLAG_ACTIVITY_NEW_TASK lets that launch work even when context is not an
 * Activity.
 */
@Composable
fun LikeSongSettingsSheet(
    onDismissRequest: () -> Unit,
    viewModel: MainViewModel,
    context: Context
) {
    // granted drives two things below: true shows diy_like_song_ready and no button; false shows
    // diy_like_song_needs_access and the button that leads to the grant.
    val granted = viewModel.isNotificationListenerEnabled.value
    EssentialsBottomSheet(onDismissRequest = onDismissRequest) {
        Column(Modifier.padding(16.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(stringResource(R.string.diy_action_like_current_song), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Text(stringResource(if (granted) R.string.diy_like_song_ready else R.string.diy_like_song_needs_access))
            if (!granted) {
                // The button only opens the system list of notification listeners; it does not
                // call onDismissRequest, so the sheet stays open behind the settings page.
                Button(
                    onClick = {
                        context.startActivity(
                            Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text(stringResource(R.string.perm_notif_listener_title)) }
            }
        }
    }
}
