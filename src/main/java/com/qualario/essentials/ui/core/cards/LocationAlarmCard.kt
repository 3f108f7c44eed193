/*
 * Icons for starting and stopping a location alarm, each with a fixed English description for
 * screen readers.
 */
package com.qualario.essentials.ui.core.cards

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import com.qualario.essentials.R

// Composables for LocationAlarmCard
internal val locationAlarmStartIcon: @Composable (() -> Unit) = {
    Icon(painter = painterResource(R.drawable.rounded_play_arrow_24), contentDescription = "Start")
}

/**
 * Stop is drawn with the close glyph, not a stop glyph.
 */
internal val locationAlarmStopIcon: @Composable (() -> Unit) = {
    Icon(painter = painterResource(R.drawable.rounded_close_24), contentDescription = "Stop")
}
