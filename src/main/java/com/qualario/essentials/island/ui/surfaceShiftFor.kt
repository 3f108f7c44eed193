/*
 * How far the island surface moves sideways from the screen's centre (px): none while it grows
 * to both sides; while it grows to one side, by the width beyond the camera slot, halved, so the
 * camera stays at the surface's near end.
 */
package com.qualario.essentials.island.ui

fun surfaceShiftFor(spec: IslandLayoutSpec, cameraSlotPx: Int, width: Int): Int {
    val half = ((width - cameraSlotPx) / 2).coerceAtLeast(0)
    return when {
        spec.growDirection > 0 -> half
        spec.growDirection < 0 -> -half
        else -> 0
    }
}
