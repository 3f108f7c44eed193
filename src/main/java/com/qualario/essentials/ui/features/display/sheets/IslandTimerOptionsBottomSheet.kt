/*
 * Shows a bottom sheet of island timer options, reading each toggle's state from the view model
 * and writing changes back through its setters. Two switches control whether the screen recorder
 * is shown and whether apps are filtered. A third row opens a nested app picker. That picker is
 * controlled by a local flag and is emitted after the outer sheet rather than inside its content,
 * so it is composed alongside it whenever the flag is set. It loads, saves and toggles apps only
 * through view model calls that take a Context.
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
import com.qualario.essentials.ui.core.cards.IconToggleItem
import com.qualario.essentials.ui.core.containers.RoundedCardContainer
import com.qualario.essentials.ui.core.sheets.AppSelectionSheet
import com.qualario.essentials.ui.core.sheets.EssentialsBottomSheet
import com.qualario.essentials.utils.HapticUtil
import com.qualario.essentials.viewmodels.MainViewModel

@Composable
fun IslandTimerOptionsBottomSheet(
    viewModel: MainViewModel,
    onDismissRequest: () -> Unit
) {
    // The view is captured for haptic feedback on every tap, and the context is handed to the app
    // picker so it has one to pass to the view model calls.
    val view = LocalView.current
    val context = LocalContext.current

    // The flag starts false, so the picker stays hidden until the third row is tapped; with plain
    // remember it is lost when the activity is recreated.
    var showAppSelectionSheet by remember { mutableStateOf(false) }

    EssentialsBottomSheet(
        onDismissRequest = onDismissRequest
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(R.string.island_timer_options_title),
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.padding(start = 8.dp, bottom = 4.dp)
            )

            RoundedCardContainer(spacing = 2.dp, cornerRadius = 24.dp) {
                // Each callback is remembered with the view and view model as keys, so the same
                // lambda is reused across recompositions until either of them changes.
                IconToggleItem(
                    iconRes = R.drawable.rounded_fiber_smart_record_24,
                    title = stringResource(R.string.island_timers_show_screen_recorder_title),
                    isChecked = viewModel.isIslandTimersShowScreenRecorder().value,
                    onCheckedChange = remember(view, viewModel) {
                        { checked: Boolean ->
                            HapticUtil.performVirtualKeyHaptic(view)
                            viewModel.setIslandTimersShowScreenRecorder(checked)
                        }
                    }
                )

                IconToggleItem(
                    iconRes = R.drawable.rounded_apps_24,
                    title = stringResource(R.string.island_timers_filter_apps_title),
                    isChecked = viewModel.isIslandTimersFilterApps().value,
                    onCheckedChange = remember(view, viewModel) {
                        { checked: Boolean ->
                            HapticUtil.performVirtualKeyHaptic(view)
                            viewModel.setIslandTimersFilterApps(checked)
                        }
                    }
                )

                // This row has no switch and acts as a button; it only raises the flag, and the
                // picker is drawn by the block after the outer sheet.
                IconToggleItem(
                    iconRes = R.drawable.rounded_apps_24,
                    title = stringResource(R.string.action_select_apps),
                    showToggle = false,
                    onClick = remember(view) {
                        {
                            HapticUtil.performVirtualKeyHaptic(view)
                            showAppSelectionSheet = true
                        }
                    }
                )
            }
        }
    }

    if (showAppSelectionSheet) {
        // The picker's callbacks are remembered with the view model as key so it receives stable
        // lambdas; load and save are suspend functions, so the picker must call them from a
        // coroutine.
        val loadApps: suspend (android.content.Context) -> List<com.qualario.essentials.domain.model.AppSelection> = remember(viewModel) {
            { ctx -> viewModel.loadIslandTimersSelectedApps(ctx) }
        }
        val saveApps: suspend (android.content.Context, List<com.qualario.essentials.domain.model.AppSelection>) -> Unit = remember(viewModel) {
            { ctx, apps -> viewModel.saveIslandTimersSelectedApps(ctx, apps) }
        }
        val updateEnabled: (android.content.Context, String, Boolean) -> Unit = remember(viewModel) {
            { ctx, pkg, enabled -> viewModel.updateIslandTimersAppEnabled(ctx, pkg, enabled) }
        }

        // Dismissing the picker clears the flag, which removes it from composition; the outer
        // sheet's onDismissRequest is not called, so the options sheet stays open underneath.
        AppSelectionSheet(
            onDismissRequest = remember {
                { showAppSelectionSheet = false }
            },
            loadSelectedApps = loadApps,
            updateAppEnabled = updateEnabled,
            saveSelectedApps = saveApps,
            context = context
        )
    }
}
