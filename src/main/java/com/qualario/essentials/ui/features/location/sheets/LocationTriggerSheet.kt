/*
 * Edits a location trigger: arrive at or leave a place, the place taken from a maps link. The user
 * pastes a link (or copies one in Maps: when the sheet resumes with no place yet, or after "Open
 * Maps", a maps link on the clipboard is applied, see locationTriggerSheetJob); the link is
 * resolved to coordinates and a name (MapsLinkParser). A place taken from the clipboard must be
 * confirmed before Save. The radius is chosen with a slider; Save hands the trigger to onSave.
 */
package com.qualario.essentials.ui.features.location.sheets

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.qualario.essentials.R
import com.qualario.essentials.domain.diy.Trigger
import com.qualario.essentials.ui.components.sliders.ConfigSliderItem
import com.qualario.essentials.ui.core.sheets.EssentialsBottomSheet
import com.qualario.essentials.utils.MapsLinkParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** [leave] picks LeaveLocation over ArriveAtLocation for a new trigger. */
@Composable
fun LocationTriggerSheet(
    initialTrigger: Trigger?,
    leave: Boolean,
    onDismiss: () -> Unit,
    onSave: (Trigger) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val arrive = initialTrigger as? Trigger.ArriveAtLocation
    val left = initialTrigger as? Trigger.LeaveLocation
    var isLeave by remember { mutableStateOf(left != null || (arrive == null && leave)) }
    val latitude = remember { mutableStateOf(arrive?.latitude ?: left?.latitude ?: 0.0) }
    val longitude = remember { mutableStateOf(arrive?.longitude ?: left?.longitude ?: 0.0) }
    val placeName = remember { mutableStateOf(arrive?.placeName ?: left?.placeName ?: "") }
    var radius by remember { mutableFloatStateOf(arrive?.radius ?: left?.radius ?: 150f) }
    val wentToMaps = remember { mutableStateOf(false) }
    val lastHandledLink = remember { mutableStateOf<String?>(null) }
    val isResolving = remember { mutableStateOf(false) }
    val needsConfirming = remember { mutableStateOf(false) }
    val unconfirmedAddress = remember { mutableStateOf<String?>(null) }
    var linkText by remember { mutableStateOf("") }

    LifecycleResumeEffect(Unit) {
        val job = scope.launch {
            locationTriggerSheetJob(
                context, latitude, longitude, wentToMaps, scope, lastHandledLink, isResolving,
                needsConfirming, unconfirmedAddress, placeName
            )
        }
        LocationTriggerSheetPauseOrDispose(this, job)
    }

    val hasPlace = latitude.value != 0.0 || longitude.value != 0.0
    EssentialsBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier.padding(16.dp).fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                text = stringResource(if (isLeave) R.string.diy_trigger_leave_location else R.string.diy_trigger_arrive_location),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(selected = !isLeave, onClick = { isLeave = false }, label = { Text(stringResource(R.string.diy_trigger_arrive_location)) })
                FilterChip(selected = isLeave, onClick = { isLeave = true }, label = { Text(stringResource(R.string.diy_trigger_leave_location)) })
            }
            OutlinedTextField(
                value = linkText,
                onValueChange = {
                    linkText = it
                    if (MapsLinkParser.findUrl(it) != null) {
                        scope.locationTriggerSheetApplyLink(
                            lastHandledLink, context, isResolving, latitude, longitude,
                            needsConfirming, unconfirmedAddress, placeName, it, false
                        )
                    }
                },
                label = { Text(stringResource(R.string.diy_location_link_label)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedButton(
                onClick = {
                    wentToMaps.value = true
                    runCatching {
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text(stringResource(R.string.diy_location_open_maps)) }
            Text(
                text = when {
                    isResolving.value -> stringResource(R.string.location_reached_resolving)
                    hasPlace -> "%.5f, %.5f".format(latitude.value, longitude.value)
                    else -> stringResource(R.string.diy_location_no_place)
                },
                style = MaterialTheme.typography.bodyMedium
            )
            if (needsConfirming.value) {
                OutlinedButton(onClick = { needsConfirming.value = false }, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.diy_location_confirm, unconfirmedAddress.value ?: placeName.value))
                }
            }
            OutlinedTextField(
                value = placeName.value,
                onValueChange = { placeName.value = it },
                label = { Text(stringResource(R.string.location_reached_name_label)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            ConfigSliderItem(
                title = stringResource(R.string.diy_location_radius),
                value = radius,
                onValueChange = { radius = it },
                valueRange = 50f..1000f,
                increment = 50f,
                valueDisplay = { "${it.toInt()} m" }
            )
            Button(
                onClick = {
                    val name = placeName.value.trim()
                    onSave(
                        if (isLeave) Trigger.LeaveLocation(latitude.value, longitude.value, radius, name)
                        else Trigger.ArriveAtLocation(latitude.value, longitude.value, radius, name)
                    )
                },
                enabled = hasPlace && !isResolving.value && !needsConfirming.value,
                modifier = Modifier.fillMaxWidth()
            ) { Text(stringResource(R.string.diy_info_sheet_save)) }
        }
    }
}

/** The clipboard's text, or null when it holds none. */
internal fun Context.readClipboard(): String? {
    val clipboard = getSystemService(ClipboardManager::class.java) ?: return null
    val clip = clipboard.primaryClip ?: return null
    if (clip.itemCount == 0) return null
    return clip.getItemAt(0).coerceToText(this)?.toString()?.takeIf { it.isNotBlank() }
}

/** Whether this link points at a maps service: a geo: link, a Google Maps or a maps short link. */
internal fun String.isMapsLink(): Boolean {
    if (startsWith("geo:", ignoreCase = true)) return true
    val uri = Uri.parse(this)
    val host = uri.host.orEmpty().lowercase()
    val path = uri.path.orEmpty()
    return host.startsWith("maps.google.") || host == "maps.app.goo.gl" ||
        (host.contains("google.") && path.startsWith("/maps")) || (host == "goo.gl" && path.startsWith("/maps"))
}

/**
 * Resolves [link] to a place and fills the sheet's state with it; a link already handled is not
 * resolved again. A place from the clipboard ([fromClipboard]) waits for the user's confirmation.
 * A link that holds no place leaves the state as it was.
 */
internal fun CoroutineScope.locationTriggerSheetApplyLink(
    lastHandledLink: MutableState<String?>,
    context: Context,
    isResolving: MutableState<Boolean>,
    latitude: MutableState<Double>,
    longitude: MutableState<Double>,
    needsConfirming: MutableState<Boolean>,
    unconfirmedAddress: MutableState<String?>,
    placeName: MutableState<String>,
    link: String,
    fromClipboard: Boolean
) {
    if (lastHandledLink.value == link) return
    lastHandledLink.value = link
    launch {
        isResolving.value = true
        val place = runCatching { locationTriggerSheetPlace(context, link) }.getOrNull()
        if (lastHandledLink.value != link) return@launch
        isResolving.value = false
        if (place == null) return@launch
        latitude.value = place.latitude
        longitude.value = place.longitude
        place.name?.takeIf { it.isNotBlank() }?.let { placeName.value = it }
        unconfirmedAddress.value = place.name
        needsConfirming.value = fromClipboard
    }
}
