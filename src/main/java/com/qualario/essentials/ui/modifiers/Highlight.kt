/*
 * Draws attention to one setting row, e.g. the row a search result points at. When isHighlighted
 * turns true the row is scrolled into view and a primary-coloured tint pulses over it twice and
 * then fades out; when it is false (or turns false) nothing is drawn. The pulse runs again only
 * when isHighlighted goes from false to true.
 */
package com.qualario.essentials.ui.modifiers

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent

// Tint alpha at the top of each pulse, and the time to rise to it or fall back from it.
private const val PEAK_ALPHA = 0.24f
private const val PULSE_MS = 350
private const val PULSES = 2

fun Modifier.highlight(isHighlighted: Boolean): Modifier = composed {
    val tint = MaterialTheme.colorScheme.primary
    val alpha = remember { Animatable(0f) }
    val bringIntoView = remember { BringIntoViewRequester() }

    LaunchedEffect(isHighlighted) {
        if (isHighlighted) {
            bringIntoView.bringIntoView()
            repeat(PULSES) {
                alpha.animateTo(PEAK_ALPHA, tween(PULSE_MS))
                alpha.animateTo(0f, tween(PULSE_MS))
            }
        } else {
            alpha.snapTo(0f)
        }
    }

    this
        .bringIntoViewRequester(bringIntoView)
        .drawWithContent {
            drawContent()
            val a = alpha.value
            if (a > 0f) drawRect(color = tint, alpha = a)
        }
}
