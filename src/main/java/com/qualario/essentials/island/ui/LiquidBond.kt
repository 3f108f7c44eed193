package com.qualario.essentials.island.ui

import androidx.compose.runtime.Stable
import androidx.compose.ui.geometry.Rect

/**
 * A surface's identity in the local [LiquidField], with its own readings.
 */
@Stable
class LiquidBond(
    val id: String,
    /** This surface's radius, from its own geometry; half its height by default. */
    val radius: (Rect) -> Float = { it.height / 2f },
    /** This surface's own presence; 1 by default. */
    val presence: () -> Float = { 1f },
)
