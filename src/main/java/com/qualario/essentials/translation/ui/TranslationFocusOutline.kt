/*
 * Wraps any content in a rounded tertiary outline that appears with the visible flag, leaving it
 * unframed and unpadded when hidden.
 */
package com.qualario.essentials.translation.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun TranslationFocusOutline(
    visible: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Width animates over 200 ms, e.g. from 0 to 2 dp on show, while the colour below switches at
    // once.
    val borderWidth by animateDpAsState(
        targetValue = if (visible) 2.dp else 0.dp,
        animationSpec = tween(durationMillis = 200, easing = FastOutSlowInEasing),
        label = "TranslationFocusBorderWidth"
    )
    // On hide the colour turns fully transparent immediately, so the shrinking border is not seen
    // during its animation.
    val borderColor = if (visible) {
        MaterialTheme.colorScheme.tertiary
    } else {
        MaterialTheme.colorScheme.surface.copy(alpha = 0f)
    }

    // Padding is not animated, so content shifts inward by 4 dp as soon as visible turns true.
    Box(
        modifier = modifier
            .border(
                width = borderWidth,
                color = borderColor,
                shape = RoundedCornerShape(8.dp)
            )
            .padding(if (visible) 4.dp else 0.dp),
        contentAlignment = Alignment.TopStart
    ) {
        content()
    }
}
