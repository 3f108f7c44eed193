/*
 * The calendars of the device under a heading, each with a switch that chooses it; used by the
 * calendar sync and status glance screens with their own list and choice. The list is read when
 * the screen opens (MainViewModel.loadCalendars); without the calendar permission it says so.
 */
package com.qualario.essentials.ui.features.system

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.qualario.essentials.R
import com.qualario.essentials.ui.core.cards.IconToggleItem
import com.qualario.essentials.ui.core.containers.RoundedCardContainer
import com.qualario.essentials.viewmodels.MainViewModel

@Composable
fun CalendarSelectionList(
    viewModel: MainViewModel,
    calendars: List<MainViewModel.CalendarAccount>,
    selectedIds: Set<String>,
    onSelect: (Long, Boolean) -> Unit
) {
    val context = LocalContext.current
    LaunchedEffect(Unit) { viewModel.loadCalendars(context) }
    Text(
        stringResource(R.string.calendar_selection_title),
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary
    )
    if (calendars.isEmpty()) {
        Text(stringResource(R.string.calendar_selection_empty), style = MaterialTheme.typography.bodyMedium)
        return
    }
    RoundedCardContainer {
        calendars.forEach { calendar ->
            IconToggleItem(
                title = calendar.name,
                description = calendar.accountName,
                iconRes = R.drawable.rounded_calendar_today_24,
                isChecked = calendar.id.toString() in selectedIds,
                onCheckedChange = { onSelect(calendar.id, it) }
            )
        }
    }
}
