/*
 * Renders one saved location alarm as a tappable list row with its name, when it was last reached
 * and its icon, plus trailing controls that depend on tracking state. The caller supplies the two
 * state flags and all five callbacks. The card holds no state of its own beyond remembered click
 * lambdas. The row and every button first fire a virtual-key haptic on the current view, then call
 * the matching callback, so the caller alone decides what open, start, stop, pause and resume do.
 * The start and stop buttons show the two icons defined at the end of the file.
 */
package com.qualario.essentials.ui.core.cards

import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.domain.model.LocationAlarm
import com.qualario.essentials.utils.HapticUtil
import com.qualario.essentials.utils.TimeUtil

/**
 * Trailing content has three cases. When isActive is true it shows pause/resume and stop. When
 * isActive is false and isAnyTracking is false it shows start. When isActive is false and
 * isAnyTracking is true it shows nothing, so this card offers no way to start while another alarm
 * is being tracked.
 */
@Composable
fun LocationAlarmCard(
    alarm: LocationAlarm,
    isActive: Boolean,
    isAnyTracking: Boolean,
    onStart: () -> Unit,
    onStop: () -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val view = LocalView.current
    // Remembering the wrapper keyed on view and onClick keeps the same lambda across
    // recompositions, so clickable is not handed a new function each time. The wrapper is rebuilt
    // only when one of those keys changes.
    val onCardClick = remember(view, onClick) {
        {
            HapticUtil.performVirtualKeyHaptic(view)
            onClick()
        }
    }
    // The shaped surfaceBright fill comes from the modifier's background. The ListItem container
    // colour is set to transparent at the end so it does not paint over that fill.
    ListItem(
        modifier = modifier
            .fillMaxWidth()
            .background(
                color = MaterialTheme.colorScheme.surfaceBright,
                shape = MaterialTheme.shapes.extraSmall
            )
            .clickable(onClick = onCardClick),
        headlineContent = {
            Text(
                alarm.name.ifEmpty { "Destination" },
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
        },
        supportingContent = {
            val context = LocalContext.current
            Text(
                alarm.lastTravelled?.let { 
                    // A null lastTravelled falls through the elvis operator to the never-reached
                    // text. Otherwise TimeUtil.formatRelativeDate formats the value with the local
                    // context, and the result goes into the last-travelled string.
                    stringResource(R.string.location_reached_last_travelled, TimeUtil.formatRelativeDate(it, context)) 
                } ?: stringResource(R.string.location_reached_never),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        },
        leadingContent = {
            val context = LocalContext.current
            // Resolve the alarm's icon by name, falling back to the navigation icon
            val iconId = context.resources.getIdentifier(alarm.iconResName, "drawable", context.packageName)
            Icon(
                painter = painterResource(if (iconId != 0) iconId else R.drawable.round_navigation_24),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = MaterialTheme.colorScheme.primary
            )
        },
        trailingContent = {
            if (isActive) {
                // alarm is a remember key, so the lambda is rebuilt whenever a different alarm
                // instance arrives. Without it, the lambda would keep reading isPaused from the
                // first instance it captured and could call the wrong callback.
                val onPauseResume = remember(view, alarm, onResume, onPause) {
                    {
                        HapticUtil.performVirtualKeyHaptic(view)
                        // A paused alarm resumes and a running one pauses. This matches the icon
                        // below, which shows play while paused and pause while running.
                        if (alarm.isPaused) onResume() else onPause()
                    }
                }
                val onStopClick = remember(view, onStop) {
                    {
                        HapticUtil.performVirtualKeyHaptic(view)
                        onStop()
                    }
                }
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    IconButton(
                        onClick = onPauseResume,
                        colors = IconButtonDefaults.iconButtonColors(
                            containerColor = MaterialTheme.colorScheme.primaryContainer,
                            contentColor = MaterialTheme.colorScheme.onPrimaryContainer
                        )
                    ) {
                        // The content description follows the same isPaused check as the icon, so
                        // accessibility text always names the action the tap will perform.
                        Icon(
                            painter = painterResource(if (alarm.isPaused) R.drawable.round_play_arrow_24 else R.drawable.rounded_pause_24),
                            contentDescription = if (alarm.isPaused) "Resume" else "Pause"
                        )
                    }
                    // Stop uses the error container colours, which set it apart from pause/resume.
                    // It calls onStop after the haptic whether or not the alarm is paused.
                    IconButton(
                        onClick = onStopClick,
                        colors = IconButtonDefaults.iconButtonColors(
                            containerColor = MaterialTheme.colorScheme.errorContainer,
                            contentColor = MaterialTheme.colorScheme.error
                        )
                    ) {
                        locationAlarmStopIcon()
                    }
                }
            } else if (!isAnyTracking) {
                val onStartClick = remember(view, onStart) {
                    {
                        HapticUtil.performVirtualKeyHaptic(view)
                        onStart()
                    }
                }
                // The start button is sized explicitly to 48dp and filled with the primary colour
                // rather than the primary container used when active.
                IconButton(
                    onClick = onStartClick,
                    modifier = Modifier.size(48.dp),
                    colors = IconButtonDefaults.iconButtonColors(
                        containerColor = MaterialTheme.colorScheme.primary,
                        contentColor = MaterialTheme.colorScheme.onPrimary
                    )
                ) {
                    locationAlarmStartIcon()
                }
            }
        },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent)
    )
}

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
