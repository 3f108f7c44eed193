/*
 * Shows a bottom sheet holding one toggle for the island caffeinate show-time setting. It reads
 * the toggle's starting value from SettingsRepository and writes every change back to it. Local
 * Compose state mirrors that value so the switch redraws at once. Closing the sheet is left to the
 * caller through onDismissRequest.
 */
package com.qualario.essentials.ui.features.display.sheets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.ui.core.cards.IconToggleItem
import com.qualario.essentials.ui.core.containers.RoundedCardContainer
import com.qualario.essentials.ui.core.sheets.EssentialsBottomSheet
import com.qualario.essentials.utils.HapticUtil

@Composable
fun IslandCaffeinateOptionsBottomSheet(
    onDismissRequest: () -> Unit
) {
    val context = LocalContext.current
    val view = LocalView.current
    // remember keeps one repository instance across recompositions instead of building a new one
    // on every redraw; with no keys, a changed context does not rebuild it.
    val settingsRepository = remember { SettingsRepository(context) }

    // The starting value is read only on first composition, so changes made to the setting
    // elsewhere while the sheet stays open are not reflected here.
    var showTime by remember { mutableStateOf(settingsRepository.isIslandCaffeinateShowTimeEnabled()) }

    EssentialsBottomSheet(
        onDismissRequest = onDismissRequest,
    ) {
        // spacedBy puts 16 dp between the title and the card, and the 24 dp bottom padding keeps
        // the card off the sheet's lower edge.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(R.string.island_caffeinate_options_title),
                modifier = Modifier.padding(start = 8.dp, bottom = 4.dp),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleLarge
            )

            RoundedCardContainer(
                spacing = 2.dp,
                cornerRadius = 24.dp
            ) {
                // The callback plays haptic feedback, then updates showTime so the switch flips,
                // then writes through the repository; updating showTime alone would not carry over
                // to a reopened sheet, which reads its value from the repository.
                IconToggleItem(
                    iconRes = R.drawable.rounded_timer_24,
                    title = stringResource(R.string.island_caffeinate_show_time_title),
                    isChecked = showTime,
                    onCheckedChange = { enabled ->
                        HapticUtil.performVirtualKeyHaptic(view)
                        showTime = enabled
                        settingsRepository.setIslandCaffeinateShowTimeEnabled(enabled)
                    }
                )
            }
        }
    }
}
