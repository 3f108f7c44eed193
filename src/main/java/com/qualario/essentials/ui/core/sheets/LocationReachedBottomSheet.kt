/*
 * The sheet that adds or edits a destination of "location reached": its name and coordinates.
 * A new destination starts at the device's last known location, shown as loading while it is
 * read; its fields can be changed before saving. Save is offered once both coordinates are
 * numbers; an existing destination can also be deleted here.
 */
package com.qualario.essentials.ui.core.sheets

import android.annotation.SuppressLint
import android.location.LocationManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.domain.model.AppPermission
import com.qualario.essentials.domain.model.LocationAlarm
import java.util.UUID

/**
 * Seeds its fields once from alarm, or leaves them empty when alarm is null, and reports only
 * through the callbacks. Cancel calls onDismissRequest, Save hands a LocationAlarm to onSave, and
 * the delete icon hands the existing alarm to onDelete; none of them closes the sheet itself. The
 * missing-permission lint is silenced because the one location read below runs only after the
 * AppPermission.LOCATION check passes.
 */
@SuppressLint("MissingPermission")
@Composable
fun LocationReachedBottomSheet(
    alarm: LocationAlarm?,
    onDismissRequest: () -> Unit,
    onSave: (LocationAlarm) -> Unit,
    onDelete: (LocationAlarm) -> Unit
) {
    val context = LocalContext.current
    val singletons = ComposableSingletonsLocationReachedBottomSheetKt
    // remember has no key, so if a different alarm is passed while the sheet stays composed, the
    // fields keep their old text.
    var name by remember { mutableStateOf(alarm?.name.orEmpty()) }
    var latitude by remember { mutableStateOf(alarm?.latitude?.toString().orEmpty()) }
    var longitude by remember { mutableStateOf(alarm?.longitude?.toString().orEmpty()) }
    // Only a new destination waits on a location lookup; an existing one shows its fields at once.
    var resolving by remember { mutableStateOf(alarm == null) }
    // Keyed on Unit, so the lookup runs once each time the sheet enters composition, not on every
    // edit.
    LaunchedEffect(Unit) {
        if (alarm == null && AppPermission.LOCATION.isGranted(context)) {
            val manager = context.getSystemService(LocationManager::class.java)!!
            // GPS is tried before network, and the first provider with a cached fix wins.
            // runCatching turns a provider that throws into null, so the next provider is still
            // tried. If neither has a fix, or permission is missing, the coordinates stay empty
            // for the user to type.
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .firstNotNullOfOrNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
                ?.let {
                    latitude = it.latitude.toString()
                    longitude = it.longitude.toString()
                }
        }
        // Cleared on every path, including an existing alarm and a failed lookup, so the form
        // always replaces the loading view.
        resolving = false
    }
    EssentialsBottomSheet(onDismissRequest = onDismissRequest) {
        if (resolving) {
            // The fixed 160dp height keeps the sheet from collapsing while it loads. Returning
            // from the sheet's content lambda skips the form until resolving turns false.
            Column(Modifier.fillMaxWidth().height(160.dp), content = singletons.resolvingContent)
            return@EssentialsBottomSheet
        }
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = singletons.nameLabel,
                    placeholder = singletons.namePlaceholder,
                    singleLine = true,
                    modifier = Modifier.weight(1f)
                )
                if (alarm != null) {
                    IconButton(onClick = { onDelete(alarm) }, content = singletons.deleteIcon)
                }
            }
            OutlinedTextField(
                value = latitude,
                onValueChange = { latitude = it },
                label = { Text(stringResource(R.string.location_reached_latitude)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = longitude,
                onValueChange = { longitude = it },
                label = { Text(stringResource(R.string.location_reached_longitude)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            // Parsed on every recomposition, and the trimmed text must be a whole Double. " 48.85
            // " gives 48.85, while "48,85" gives null and keeps Save disabled.
            val lat = latitude.trim().toDoubleOrNull()
            val lng = longitude.trim().toDoubleOrNull()
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onDismissRequest, content = singletons.cancelButtonContent)
                // Save is enabled only while both coordinates parse, so the !! in onClick hold. A
                // new destination gets a random UUID; an existing one keeps its id and other
                // fields. In both cases copy writes the trimmed name and the parsed coordinates.
                Button(
                    onClick = {
                        val base = alarm ?: LocationAlarm(UUID.randomUUID().toString(), name, lat!!, lng!!)
                        onSave(base.copy(name = name.trim(), latitude = lat!!, longitude = lng!!))
                    },
                    enabled = lat != null && lng != null,
                    content = singletons.saveButtonContent
                )
            }
        }
    }
}
