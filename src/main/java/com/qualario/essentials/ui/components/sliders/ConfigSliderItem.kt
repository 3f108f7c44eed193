/*
 * A settings row with a slider: an optional leading icon, the title with optional supporting text,
 * the current value at the end (formatted by valueDisplay, or as a plain number), and a full-width
 * slider below. With an increment the slider snaps to multiples of it counted from the start of the
 * range (e.g. 0.2..1.0 by 0.05 gives 17 stops); steps sets the number of stops between the ends
 * directly and, when given, wins. Like IconToggleItem it paints its own surfaceBright background
 * with small corners for use inside a RoundedCardContainer.
 */
package com.qualario.essentials.ui.components.sliders

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * @param increment distance between stops; 0 (the default) leaves the slider continuous.
 * @param steps stops strictly between the two ends, as Material's Slider counts them; derived from
 *   [increment] unless given.
 * @param valueDisplay formats the value shown at the end of the row; without it the value is shown
 *   rounded to two decimals.
 * @param onValueChangeFinished called once the user lets go of the slider.
 */
@Composable
fun ConfigSliderItem(
    title: String,
    value: Float,
    onValueChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    valueRange: ClosedFloatingPointRange<Float> = 0f..1f,
    increment: Float = 0f,
    steps: Int = stepsFor(valueRange, increment),
    valueDisplay: ((Float) -> String)? = null,
    onValueChangeFinished: (() -> Unit)? = null,
    @DrawableRes iconRes: Int? = null,
    supportingText: String? = null
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceBright, MaterialTheme.shapes.extraSmall)
            .padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 4.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            if (iconRes != null) {
                Icon(
                    painter = painterResource(iconRes),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurface
                )
                if (!supportingText.isNullOrEmpty()) {
                    Text(
                        text = supportingText,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            Text(
                text = valueDisplay?.invoke(value) ?: "%.2f".format(value),
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.primary
            )
        }
        // The value-based overload keeps the caller's value the only source of truth.
        @Suppress("DEPRECATION")
        Slider(
            value = value.coerceIn(valueRange),
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            valueRange = valueRange,
            steps = steps,
            onValueChangeFinished = onValueChangeFinished
        )
    }
}

/**
 * Stops between the ends of [range] when moving by [increment]: the number of whole increments that
 * fit, less one. For example 0..8 by 1 gives 7 (values 1 to 7 between the ends 0 and 8). 0 when
 * the increment is not positive, which makes the slider continuous.
 */
private fun stepsFor(range: ClosedFloatingPointRange<Float>, increment: Float): Int {
    if (increment <= 0f) return 0
    val intervals = ((range.endInclusive - range.start) / increment).roundToInt()
    return (intervals - 1).coerceAtLeast(0)
}
