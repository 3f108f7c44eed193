/*
 * The location-reached screen: a button that adds a destination, the saved destinations as cards
 * (start, pause or resume, stop; a tap edits or deletes one in LocationReachedBottomSheet) and,
 * while one is tracked, stop and restart buttons for it. The alarm itself is raised by
 * LocationReachedService on arrival.
 * LocationReachedSettingsUI lives in this file, not LocationReachedSettingsUI.kt, so that the Compose compiler's own
 * singletons do not clash with the `ComposableSingletons$LocationReachedSettingsUIKt` whose slots it uses.
 */
package com.qualario.essentials.ui.features.system

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.domain.controller.LocationReachedController
import com.qualario.essentials.domain.model.LocationAlarm
import com.qualario.essentials.ui.core.cards.LocationAlarmCard
import com.qualario.essentials.ui.core.sheets.LocationReachedBottomSheet
import com.qualario.essentials.viewmodels.MainViewModel

/**
 * The screen keeps two kinds of state: what LocationReachedController holds (the alarms and the
 * active id), collected so the cards and buttons recompose when it changes, and local flags that
 * decide whether the bottom sheet is shown and for which alarm.
 */
@Composable
fun LocationReachedSettingsUI(viewModel: MainViewModel) {
    val context = LocalContext.current
    val controller = LocationReachedController
    val alarms by controller.alarms.collectAsState()
    val activeId by controller.activeId.collectAsState()
    // adding opens the sheet with no alarm, for a new destination; editing holds the alarm whose
    // card was tapped. Both stay false or null while no sheet shows.
    var adding by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<LocationAlarm?>(null) }
    // Fixed composable contents (the stop and restart labels, the list texts, the bottom spacer)
    // are taken from this object's slots.
    val singletons = `ComposableSingletons$LocationReachedSettingsUIKt`
    // Keyed on Unit, so load runs once when the screen enters composition and is not repeated on
    // recomposition.
    LaunchedEffect(Unit) { controller.load(context) }

    Button(onClick = { adding = true }) { Text(stringResource(R.string.location_reached_add_destination)) }
    // The stop and restart row exists only while an alarm is tracked; restart calls start again
    // with the tracked id.
    activeId?.let { id ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { controller.stop(context) }, content = singletons.stopButtonContent)
            Button(onClick = { controller.start(context, id) }, content = singletons.restartButtonContent)
        }
    }
    // A LazyColumn inside a vertically scrolling parent needs a finite maximum height, which this
    // cap supplies.
    LazyColumn(modifier = Modifier.heightIn(max = 2000.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        item(content = singletons.instructionsText)
        item(content = singletons.savedDestinationsHeader)
        // When alarms is empty this adds the empty-state text, and the items call below adds no
        // cards.
        if (alarms.isEmpty()) item(content = singletons.noSavedDestinations)
        // Keys must be unique in a LazyColumn, so alarm ids must not repeat. With activeId = 3,
        // only card 3 gets isActive, while every card gets isAnyTracking.
        items(alarms, key = { it.id }) { alarm ->
            LocationAlarmCard(
                alarm = alarm,
                isActive = alarm.id == activeId,
                isAnyTracking = activeId != null,
                onStart = { controller.start(context, alarm.id) },
                onStop = { controller.stop(context) },
                onPause = { controller.setPaused(context, alarm.id, true) },
                onResume = { controller.setPaused(context, alarm.id, false) },
                onClick = { editing = alarm }
            )
        }
        item(content = singletons.bottomSpacer)
    }
    // The sheet gets alarm = editing, so if both flags are set it edits rather than adds.
    if (adding || editing != null) {
        // close clears both flags, so dismiss, save and delete all end with no sheet; save and
        // delete reach the controller before closing.
        val close = {
            adding = false
            editing = null
        }
        LocationReachedBottomSheet(
            alarm = editing,
            onDismissRequest = close,
            onSave = {
                controller.save(context, it)
                close()
            },
            onDelete = {
                controller.delete(context, it.id)
                close()
            }
        )
    }
}
