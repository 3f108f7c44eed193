/*
 * Builds a LiquidBody inside composition and keeps its spring loop running while it stays
 * composed, then wires a body into a modifier chain. The chain feeds the body size and position
 * through a tracking element and draws its deformation in a graphics layer. Callers pass the same
 * remembered body to Modifier.liquid, so observation, the spring loop and drawing all share one
 * state.
 */
@file:JvmName("LiquidBodyKt")

package com.qualario.essentials.island.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer

/**
 * Remembers a [LiquidBody] for the given [spec], [bond] and [field], and runs
 * its spring loop while it stays in composition.
 *
 * An optional [bond] registers the surface's geometry in the [field].
 */
@Composable
fun rememberLiquidBody(
    spec: LiquidSpec = LiquidSpec.Surface,
    bond: LiquidBond? = null,
    field: LiquidField? = LocalLiquidField.current,
): LiquidBody {
    // keyed on the bond's id, not the bond instance
    val body = remember(bond?.id, spec, field) { LiquidBody(spec, field, bond) }
    // one loop per body, alive only while composed; the run loop
    // sleeps between transitions, so the idle cost is zero
    LaunchedEffect(body) { body.run() }
    // A new body is created whenever the bond id, spec or field changes, and LaunchedEffect then
    // restarts the loop for that new body.
    return body
}

/**
 * Track the surface's size and position for [body] and draw its deformation
 * as a graphics-layer scale about [origin] (centre by default).
 */
fun Modifier.liquid(
    body: LiquidBody,
    origin: TransformOrigin = TransformOrigin.Center,
): Modifier =
    this.then(LiquidTrackElement(body)) // reports size/position to the body
        .graphicsLayer { body.applyTo(this, origin) }
