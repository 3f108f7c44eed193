/*
 * The caffeinate settings screen: its switch, which starts or stops caffeinate and reads as on
 * while it runs, the timeout presets (the chosen one is saved and used by the next start), and
 * the switch that makes turning the screen off end caffeinate.
 */
package com.qualario.essentials.ui.features.system

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.domain.controller.CaffeinateController
import com.qualario.essentials.ui.core.cards.FeatureCard
import com.qualario.essentials.ui.core.cards.IconToggleItem
import com.qualario.essentials.ui.core.containers.RoundedCardContainer
import com.qualario.essentials.viewmodels.MainViewModel

@Composable
fun CaffeinateSettingsUI(viewModel: MainViewModel) {
    val context = LocalContext.current
    val active by CaffeinateController.isActive.collectAsState()
    val starting by CaffeinateController.isStarting.collectAsState()
    var timeout by remember { mutableIntStateOf(CaffeinateController.getTimeoutMinutes(context)) }
    var abortOnScreenOff by remember {
        mutableStateOf(viewModel.settingsRepository.getBoolean(CaffeinateController.KEY_ABORT_SCREEN_OFF))
    }
    FeatureCard(
        title = stringResource(R.string.feat_caffeinate_title),
        iconRes = R.drawable.rounded_coffee_24,
        isEnabled = viewModel.isCaffeinateActive.value || active || starting,
        onToggle = { if (it) viewModel.startCaffeinate(context) else viewModel.stopCaffeinate(context) },
        description = stringResource(R.string.feat_caffeinate_desc),
        onClick = {}
    )
    Text(
        stringResource(R.string.caffeinate_timeout_presets_title),
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary
    )
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        CaffeinateController.timeoutPresets.forEach { minutes ->
            FilterChip(
                selected = timeout == minutes,
                onClick = {
                    timeout = minutes
                    CaffeinateController.setTimeoutMinutes(context, minutes)
                },
                label = {
                    Text(
                        if (minutes > 0) stringResource(R.string.caffeinate_timeout_minutes, minutes)
                        else stringResource(R.string.caffeinate_timeout_none)
                    )
                }
            )
        }
    }
    RoundedCardContainer {
        IconToggleItem(
            title = stringResource(R.string.search_caffeinate_abort_screen_off_title),
            description = stringResource(R.string.search_caffeinate_abort_screen_off_desc),
            iconRes = R.drawable.rounded_mobile_off_24,
            isChecked = abortOnScreenOff,
            onCheckedChange = {
                abortOnScreenOff = it
                viewModel.settingsRepository.putBoolean(CaffeinateController.KEY_ABORT_SCREEN_OFF, it)
            }
        )
    }
}
