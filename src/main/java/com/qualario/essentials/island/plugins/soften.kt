/*
 * Softens a state colour for the island's dark surface: the hue stays, saturation is capped so
 * it reads as a tint and brightness is raised so it stays legible on black. Alpha is kept.
 */
package com.qualario.essentials.island.plugins

import android.graphics.Color

fun soften(argb: Int): Int {
    val hsv = FloatArray(3)
    Color.colorToHSV(argb, hsv)
    hsv[1] = minOf(hsv[1], 0.75f)
    hsv[2] = maxOf(hsv[2], 0.85f)
    return Color.HSVToColor(Color.alpha(argb), hsv)
}
