/*
 * Hosts the metaball surface: a composition local can carry an optional LiquidField, and
 * LiquidBridges keeps that field running while composed and paints it behind its content. Each
 * layout pass records the Box's root position, and the draw step reads it, so the field is drawn
 * shifted by where this layer sits.
 */
package com.qualario.essentials.island.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot

// The liquid field provided to the current composition, or null when none is.
internal val LocalLiquidField = staticCompositionLocalOf<LiquidField?> { null }

/**
 * The metaball surface. Runs [field] while composed and draws it behind
 * regular content in [color], offset by this layout's position in the root.
 */
@Composable
internal fun LiquidBridges(
    field: LiquidField,
    color: Color = Color.Black,
    modifier: Modifier = Modifier,
) {
    // Keyed on field: passing a different field cancels the old run and starts the new one, and
    // leaving composition cancels it.
    LaunchedEffect(field) { field.run() }
    // Kept as state so a new position redraws; it stays at zero until the first layout pass.
    var origin by remember { mutableStateOf(Offset.Zero) }
    Box(
        modifier
            .fillMaxSize()
            .onGloballyPositioned { origin = it.positionInRoot() }
            .drawBehind { field.draw(this, origin, color) }
    )
}
