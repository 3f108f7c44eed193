/*
 * Renders the island seek bar as a Material3 Slider that shows a local drag value while the user
 * drags and the caller's value otherwise. The custom thumb and wavy track both read that same drag
 * state. Each drag frame goes through one handler that rate-limits onInteraction, chooses a haptic
 * from the step bucket, stores the value and forwards it. The finish handler reports the last
 * dragged value, then clears the drag state so the caller's value takes over again.
 */
package com.qualario.essentials.island.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.LinearWavyProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.qualario.essentials.island.ui.IslandHaptics
import kotlin.ranges.ClosedFloatingPointRange

/**
 * Island-tuned [Slider] with a wavy [LinearWavyProgressIndicator] track —
 * the amplitude drops to a flat line while dragging — a thin
 * white thumb pill that only exists during a drag, and a haptic [steps] ticker:
 * the first drag frame plays touchDown, every crossed step plays dragStep, release plays commit.
 * The value stays continuous; `steps` only divides the haptic ticks.
 *
 * [onValueChange] fires on _every_ drag frame (not rate-limited);
 * only [onInteraction] gets a 500ms cooldown during drags.
 */
@Composable
fun IslandSeekBar(
    value: Float,
    color: Color,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    wavy: Boolean = true,
    /** Haptic steps across the range. */
    steps: Int = 20,
    valueRange: ClosedFloatingPointRange<Float> = 0f..1f,
    onValueChange: (Float) -> Unit = {},
    onValueChangeFinished: (Float) -> Unit = {},
    /** Interaction callback — 500ms-rate-limited while dragging, unlike [onValueChange]. */
    onInteraction: () -> Unit = {},
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    // Null means no drag is in progress. While dragging it holds the latest frame value, so the
    // slider follows the finger even if the caller never feeds the value back.
    var dragging by remember { mutableStateOf<Float?>(null) }
    // Starting at 0 lets the first drag frame pass the 500ms cooldown check.
    var lastInteractionTime by remember { mutableStateOf(0L) }
    // The caller's value is ignored for display until the drag state is cleared on finish.
    val shown = dragging ?: value
    // Holds the step bucket of the last haptic. With the default steps of 20, a value of 0.37
    // gives (0.37 * 20).toInt() = 7, and moving to 0.41 gives 8, which plays one dragStep.
    var lastStep by remember { mutableIntStateOf(-1) }

    Slider(
        value = shown,
        onValueChange = { v ->
            val now = android.os.SystemClock.uptimeMillis()
            if (now - lastInteractionTime >= 500L) {
                lastInteractionTime = now
                onInteraction()
            }
            val step = ((v - valueRange.start) / (valueRange.endInclusive - valueRange.start) * steps).toInt()
            if (dragging == null) {
                // The first frame plays only touchDown and seeds lastStep, so that frame never
                // also plays a dragStep.
                IslandHaptics.touchDown(context)
                lastStep = step
            } else if (step != lastStep) {
                lastStep = step
                IslandHaptics.dragStep(context)
            }
            dragging = v
            onValueChange(v)
        },
        onValueChangeFinished = {
            onInteraction()
            dragging?.let {
                // Commit and onValueChangeFinished run only if a drag frame recorded a value.
                // onInteraction above runs on every finish, without the cooldown.
                IslandHaptics.commit(context)
                onValueChangeFinished(it)
            }
            dragging = null
        },
        enabled = enabled,
        valueRange = valueRange,
        modifier = modifier.fillMaxWidth(),
        thumb = {
            Box(
                modifier = Modifier
                    .size(width = 4.dp, height = if (dragging != null) 20.dp else 0.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(Color.White)
            )
        },
        track = { state ->
            val isDragging = dragging != null
            LinearWavyProgressIndicator(
                progress = { (state.value - valueRange.start) / (valueRange.endInclusive - valueRange.start) },
                color = color,
                trackColor = Color.White.copy(alpha = 0.2f),
                amplitude = { if (wavy && !isDragging) 1f else 0f },
                modifier = Modifier.fillMaxWidth()
            )
        }
    )
}
