/*
 * Edits a highlight action: the light pattern, its colour (one of a few swatches) and how long it
 * shows, in seconds. Save hands the action to onSave.
 */
package com.qualario.essentials.ui.core.sheets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.domain.diy.Action
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.graphics.Color
import com.qualario.essentials.domain.model.HilightPattern
import com.qualario.essentials.ui.components.sliders.ConfigSliderItem

/**
 * These are opaque ARGB colours, as the FF alpha byte shows. toInt wraps each Long into a negative
 * Int, which is the form stored in the action's colour field.
 */
private val swatches = listOf(0xFF4285F4.toInt(), 0xFFEA4335.toInt(), 0xFFFBBC05.toInt(), 0xFF34A853.toInt(), 0xFFFFFFFF.toInt())

/**
 * Pattern, colour and duration are each held in their own state, seeded from the action. The
 * duration is converted from milliseconds to seconds for the slider and back on Save. Nothing
 * reaches the action until Save, which copies all three onto it, so dismissing discards the edits.
 */
@Composable
fun HilightEffectSettingsSheet(
    action: Action.Hilight,
    onDismissRequest: () -> Unit,
    onSave: (Action.Hilight) -> Unit
) {
    var pattern by remember { mutableStateOf(action.pattern) }
    var color by remember { mutableStateOf(action.color) }
    // For example, 2500 ms becomes 2.5 s. That value lies within the slider's 1 to 10 range but is
    // not on its 1-second increments.
    var seconds by remember { mutableFloatStateOf(action.durationMs / 1000f) }
    EssentialsBottomSheet(onDismissRequest = onDismissRequest) {
        Column(Modifier.padding(16.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(stringResource(R.string.diy_action_hilight), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // There is one chip for every pattern entry, labelled with its name lowercased and
                // the first letter capitalised, so FADE_IN would show as "Fade_in".
                HilightPattern.entries.forEach { option ->
                    FilterChip(selected = pattern == option, onClick = { pattern = option }, label = { Text(option.name.lowercase().replaceFirstChar { it.uppercase() }) })
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                swatches.forEach { swatch ->
                    Box(
                        Modifier.size(36.dp).background(Color(swatch), CircleShape)
                            .border(if (swatch == color) 3.dp else 1.dp, MaterialTheme.colorScheme.onSurface, CircleShape)
                            .clickable { color = swatch }
                    )
                }
            }
            // The label truncates the value: 2.5 s shows as "2 s".
            ConfigSliderItem(
                title = stringResource(R.string.diy_hilight_duration),
                value = seconds,
                onValueChange = { seconds = it },
                valueRange = 1f..10f,
                increment = 1f,
                valueDisplay = { "${it.toInt()} s" }
            )
            // Seconds are converted back to milliseconds, so 3 s saves as 3000 and 2.5 s as 2500.
            Button(
                onClick = { onSave(action.copy(pattern = pattern, color = color, durationMs = (seconds * 1000).toLong())) },
                modifier = Modifier.fillMaxWidth()
            ) { Text(stringResource(R.string.diy_info_sheet_save)) }
        }
    }
}
