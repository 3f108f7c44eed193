/*
 * Draws the island's pulse shadow behind the pill: a soft oval in the pill's proportions, in the
 * given colour, centred below the pill's middle by yShift of its height. Its size starts at the
 * shadow's size (a fraction of the pill) and grows to spread times that as progress runs from 1
 * to 0, fading out as it goes; at 0 nothing is drawn. While it runs, the pill carries the shadow
 * in its semantics (IslandPulseShadowKey), so what the island draws can be read back.
 */
package com.qualario.essentials.island.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.semantics
import com.qualario.essentials.island.state.PulseShadow

/** The pulse shadow the pill is drawing, set only while a pulse runs. */
val IslandPulseShadowKey = SemanticsPropertyKey<PulseShadow>("IslandPulseShadow")

/**
 * [progress] is read at draw time only: 1 at the pulse's start, 0 once it is over. [pulsing]
 * tells whether a pulse runs now.
 */
fun Modifier.pulseShadow(shadow: PulseShadow, color: Color, pulsing: Boolean, progress: () -> Float): Modifier =
    (if (pulsing) semantics { this[IslandPulseShadowKey] = shadow } else this).drawBehind {
        val p = progress()
        if (p <= 0f || size.height <= 0f) return@drawBehind
        val radius = size.height / 2f * shadow.size * (1f + (shadow.spread - 1f) * (1f - p))
        val center = Offset(size.width / 2f, size.height / 2f + shadow.yShift * size.height)
        // A circle stretched to the pill's width: the gradient stays soft along the long side.
        scale(size.width / size.height, 1f, pivot = center) {
            drawCircle(
                Brush.radialGradient(listOf(color.copy(alpha = 0.6f * p), Color.Transparent), center, radius),
                radius, center
            )
        }
    }
