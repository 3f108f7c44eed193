/*
 * Shows a bottom sheet with a row for the system music stream and below it one volume row per
 * package in AppVolumeController.playingPackages. Per-app levels are fractions from 0 to 1, held
 * in a state map seeded from SettingsRepository. Moving a slider calls AppVolumeController.preview
 * at once, and the level is written back to settings only when a drag or a mute tap finishes. The
 * PlayerRow list trails the playing set: rows are flagged present or absent, animate out, and are
 * removed after a fixed delay. Corner radii follow each row's position among the present rows, so
 * the rows read as one rounded block. AppVolumeControlActivity hosts the sheet: it starts the
 * controller from the saved settings and finishes when the sheet is dismissed.
 */
package com.qualario.essentials.ui.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.qualario.essentials.R
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.island.ui.components.EqualizerBars
import com.qualario.essentials.ui.core.sheets.EssentialsBottomSheet
import com.qualario.essentials.ui.theme.EssentialsTheme
import com.qualario.essentials.utils.AppUtil
import com.qualario.essentials.utils.HapticUtil
import com.qualario.essentials.utils.media.AppVolumeController
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/**
 * Radius for the outer edges of the block: the top of the first present row, the bottom of the
 * last one, and all four corners of the media row.
 */
private val OUTER_CORNER = 24.dp
/**
 * Radius used where two neighbouring player rows meet.
 */
private val INNER_CORNER = 4.dp

private const val ENTER_MS = 350
private const val EXIT_MS = 180

/**
 * Lowest fraction a mute tap restores to, so unmuting never lands on 0. For example, a remembered
 * level of 0 comes back as 0.05.
 */
private const val MIN_RESTORE_LEVEL = 0.05f

/**
 * Longer than the 180 ms exit tween, so a row has finished shrinking before it is removed from the
 * list.
 */
private const val ROW_ANIMATION_MS = 250L

/**
 * Shows [NowPlayingSheet] over the current screen. The controller is (re)started from the saved
 * settings first, so the sheet lists what is playing now.
 */
class AppVolumeControlActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppVolumeController.updateState(this)
        setContent {
            EssentialsTheme {
                NowPlayingSheet(onDismiss = { finish() })
            }
        }
    }
}

/**
 * Bottom sheet with the media stream volume and a volume slider for each app that is playing.
 */
@Composable
fun NowPlayingSheet(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val settings = remember { SettingsRepository(context) }
    val playing by AppVolumeController.playingPackages.collectAsState()
    // Working copy of the saved per-app levels. A package with no entry is treated as 1f, full
    // volume, wherever this map is read.
    val levels = remember { mutableStateMapOf<String, Float>().apply { putAll(settings.appVolumeLevels) } }
    // Keep player rows in the list until their exit animation completes.
    val rows = remember {
        mutableStateListOf<PlayerRow>().apply {
            // Rows present when the sheet opens are built with isInitial = true, so their
            // visibility state starts out visible.
            AppVolumeController.playingPackages.value.forEach { add(PlayerRow(it, isInitial = true)) }
        }
    }

    // Update row presence and prune only after exit animations complete.
    LaunchedEffect(playing) {
        // A package that comes back while its row is still animating out is flagged present again
        // here. This reuses the existing row instead of adding a duplicate.
        rows.forEach { it.isPresent = playing.contains(it.packageName) }
        // After the line above, every row whose package is playing is present, so a new row is
        // added only for a package with no row at all.
        playing.forEach { pkg ->
            if (rows.none { it.packageName == pkg && it.isPresent }) {
                rows.add(PlayerRow(pkg))
            }
        }
        // Wait for AnimatedVisibility exit transitions to finish, then remove hidden rows.
        delay(ROW_ANIMATION_MS)
        // If playing changes again within the delay, this coroutine is cancelled and restarted
        // with the new key. Pruning then waits for the latest run.
        rows.removeAll { !it.isPresent }
    }

    EssentialsBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .animateContentSize(animationSpec = spring(stiffness = Spring.StiffnessLow))
                .padding(start = 16.dp, end = 16.dp, bottom = 16.dp)
        ) {
            MediaVolumeRow()

            Row(
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 24.dp, bottom = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                EqualizerBars(
                    playing = playing.isNotEmpty(),
                    color = MaterialTheme.colorScheme.primary,
                    size = 18.dp
                )
                Text(
                    text = stringResource(R.string.app_volume_overlay_sheet_title),
                    style = MaterialTheme.typography.titleMedium
                )
            }

            // Shown while no player row is present.
            val visibleStates = remember { MutableTransitionState(rows.none { it.isPresent }) }
            // True only when no row is present; rows that are still animating out do not count.
            visibleStates.targetState = rows.none { it.isPresent }

            AnimatedVisibility(
                visibleState = visibleStates,
                enter = expandVertically(
                    animationSpec = spring(stiffness = Spring.StiffnessLow)
                ) + fadeIn(animationSpec = tween(durationMillis = ENTER_MS)),
                exit = shrinkVertically(animationSpec = tween(durationMillis = EXIT_MS)) +
                    fadeOut(animationSpec = tween(durationMillis = EXIT_MS))
            ) {
            }

            // Render all players (present and animating-out) to support animation; inner Rows are keyed.
            androidx.compose.foundation.layout.Column(
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                // Position is measured among present rows only, so exiting rows do not affect
                // which row gets the outer corners.
                val activeRows = rows.filter { it.isPresent }
                // Each row is keyed by its PlayerRow object, so its remembered slider and
                // animation state stay with it as other rows join or leave.
                rows.forEach { row ->
                    key(row) {
                        // Find index: if present, find its position in active rows; if exiting, approximate position
                        val activeIndex = activeRows.indexOf(row)
                        // An exiting row is placed after all present rows. For example, with 3
                        // present rows it gets index 3, so isFirst is false and isLast is true (3
                        // >= 2).
                        val index = if (activeIndex >= 0) activeIndex else activeRows.size
                        // The level is read from the shared map each time the sheet recomposes.
                        // The row itself keeps its own slider value after it first appears.
                        PlayerVolumeRow(
                            row = row,
                            isFirst = index == 0,
                            isLast = index >= activeRows.size - 1,
                            level = levels[row.packageName] ?: 1f,
                            onLevelChange = { fraction ->
                                levels[row.packageName] = fraction
                                AppVolumeController.preview(row.packageName, fraction)
                            },
                            onLevelChangeFinished = {
                                settings.appVolumeLevels =
                                    settings.appVolumeLevels + (row.packageName to (levels[row.packageName]
                                        ?: 1f))
                            }
                        )
                    }
                }
            }
        }
    }
}

/**
 * A single app's volume row. It holds its own slider value and a remembered level for unmuting,
 * and it reports changes through the two callbacks.
 */
@Composable
private fun PlayerVolumeRow(
    row: PlayerRow,
    isFirst: Boolean,
    isLast: Boolean,
    level: Float,
    onLevelChange: (Float) -> Unit,
    onLevelChangeFinished: () -> Unit
) {
    val context = LocalContext.current
    val view = LocalView.current
    // Loaded once per package. If the icon cannot be found or converted, runCatching yields null
    // and no icon is drawn.
    val icon = remember(row.packageName) {
        runCatching {
            AppUtil.drawableToBitmap(context.packageManager.getApplicationIcon(row.packageName)).asImageBitmap()
        }.getOrNull()
    }

    // Spring animation for corner reshaping
    val outerTop by animateDpAsState(
        targetValue = if (isFirst) OUTER_CORNER else INNER_CORNER,
        animationSpec = spring(stiffness = Spring.StiffnessMediumLow),
        label = "topCorner"
    )
    // Corners spring between the inner and outer radius whenever the row's first or last status
    // changes.
    val outerBottom by animateDpAsState(
        targetValue = if (isLast) OUTER_CORNER else INNER_CORNER,
        animationSpec = spring(stiffness = Spring.StiffnessMediumLow),
        label = "bottomCorner"
    )

    // Animate enter/exit of individual player row
    val visibleState = remember { MutableTransitionState(row.isInitial) }
    // Starts from isInitial and targets isPresent, so a row animates whenever the two differ: in
    // for a new package, out when its package stops playing.
    visibleState.targetState = row.isPresent

    // Local state for smooth slider dragging
    var sliderLevel by remember { mutableFloatStateOf(level) }
    // Level to restore on unmute. It starts at 1f, so a row that is muted before any tap comes
    // back at full volume.
    var lastLevel by remember { mutableFloatStateOf(1f) }

    // Dims the icon to 0.4 alpha while the slider sits at exactly 0.
    val inactiveAlpha by animateFloatAsState(
        targetValue = if (sliderLevel > 0f) 1f else 0.4f,
        label = "muteAlpha"
    )

    AnimatedVisibility(
        visibleState = visibleState,
        enter = expandVertically(
            animationSpec = spring(stiffness = Spring.StiffnessLow)
        ) + fadeIn(animationSpec = tween(durationMillis = ENTER_MS)),
        exit = shrinkVertically(animationSpec = tween(durationMillis = EXIT_MS)) +
            fadeOut(animationSpec = tween(durationMillis = EXIT_MS))
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(
                    RoundedCornerShape(
                        topStart = outerTop,
                        topEnd = outerTop,
                        bottomStart = outerBottom,
                        bottomEnd = outerBottom
                    )
                )
                .background(MaterialTheme.colorScheme.surfaceBright)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With no icon the row has no mute toggle, and the slider takes the full width through
            // its weight.
            if (icon != null) {
                Image(
                    bitmap = icon,
                    contentDescription = null,
                    modifier = Modifier.size(36.dp).clip(CircleShape).clickable {
                        HapticUtil.performVirtualKeyHaptic(view)
                        // Tapping the icon toggles mute: the current level is saved before going
                        // to 0, and unmuting brings back the saved level, raised to at least
                        // MIN_RESTORE_LEVEL.
                        if (sliderLevel > 0f) {
                            lastLevel = sliderLevel
                            sliderLevel = 0f
                        } else {
                            sliderLevel = lastLevel.coerceAtLeast(MIN_RESTORE_LEVEL)
                        }
                        // A tap is a complete change, so the level is previewed and persisted
                        // straight away, as if a drag had finished.
                        onLevelChange(sliderLevel)
                        onLevelChangeFinished()
                    }.graphicsLayer { alpha = inactiveAlpha }
                )
            }
            // A haptic fires only when the value actually changes. Persisting waits for
            // onValueChangeFinished, while preview runs on every move.
            Slider(
                value = sliderLevel,
                onValueChange = { newValue ->
                    if (newValue != sliderLevel) {
                        HapticUtil.performSliderHaptic(view)
                    }
                    sliderLevel = newValue
                    onLevelChange(newValue)
                },
                onValueChangeFinished = onLevelChangeFinished,
                valueRange = 0f..1f,
                modifier = Modifier.weight(1f)
            )
        }
    }
}

/**
 * Slider for the system music stream, measured in whole volume steps. It follows outside volume
 * changes through a broadcast.
 */
@Composable
private fun MediaVolumeRow() {
    val context = LocalContext.current
    val view = LocalView.current
    val audioManager = remember { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    // Read once when the row first appears. The slider range runs from 0 to this step count, and
    // values are rounded to whole steps before they are applied.
    val maxVolume = remember { audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).toFloat() }

    // Holds a float so the thumb can move smoothly between steps while dragging.
    val volume = remember { mutableFloatStateOf(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()) }
    // While true, incoming volume broadcasts are ignored. This stops the rounded system value from
    // pulling the thumb back during a drag.
    val isDragging = remember { mutableStateOf(false) }

    // The receiver is registered once for the lifetime of this row and unregistered in onDispose
    // when the row leaves composition.
    DisposableEffect(Unit) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Only reacts to volume changes on the music stream; changes on other stream types
                // are ignored.
                if (intent?.action == "android.media.VOLUME_CHANGED_ACTION" &&
                    intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1) ==
                    AudioManager.STREAM_MUSIC
                ) {
                    if (!isDragging.value) {
                        volume.floatValue = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()
                    }
                }
            }
        }
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter("android.media.VOLUME_CHANGED_ACTION"),
            ContextCompat.RECEIVER_EXPORTED
        )
        onDispose {
            context.unregisterReceiver(receiver)
        }
    }

    // Volume step to restore on unmute. Starting at 1f means a stream that was already muted comes
    // back at one step.
    var lastVolume by remember { mutableFloatStateOf(1f) }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(OUTER_CORNER))
            .background(MaterialTheme.colorScheme.surfaceBright)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier.size(36.dp).clip(CircleShape).clickable {
                HapticUtil.performVirtualKeyHaptic(view)
                // Same mute toggle as the per-app rows, but in volume steps: unmuting restores at
                // least 1. For example, a saved 0 becomes 1 step.
                if (volume.floatValue > 0f) {
                    lastVolume = volume.floatValue
                    volume.floatValue = 0f
                } else {
                    volume.floatValue = lastVolume.coerceAtLeast(1f)
                }
                // Flags are 0, so no system volume panel is shown while the change is applied.
                audioManager.setStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    volume.floatValue.roundToInt(),
                    0
                )
            },
            contentAlignment = Alignment.Center
        ) {
            Icon(
                painter = painterResource(
                    if (volume.floatValue > 0f) R.drawable.rounded_volume_up_24 else R.drawable.rounded_volume_off_24
                ),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = MaterialTheme.colorScheme.primary
            )
        }

        // The haptic fires only when the rounded step changes. For example, moving from 6.6 to 7.4
        // stays on step 7 with no haptic, while 7.6 moves to step 8 and fires one. Each move sets
        // the stream to the rounded step.
        Slider(
            value = volume.floatValue,
            onValueChange = { newVal ->
                isDragging.value = true
                if (newVal.roundToInt() != volume.floatValue.roundToInt()) {
                    HapticUtil.performSliderHaptic(view)
                }
                volume.floatValue = newVal
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVal.roundToInt(), 0)
            },
            onValueChangeFinished = {
                isDragging.value = false
            },
            valueRange = 0f..maxVolume,
            modifier = Modifier.weight(1f)
        )
    }
}
