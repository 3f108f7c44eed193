/*
 * Gives each title its own colour pair: a light pastel for a tile's background and a strong
 * shade of the same hue for the icon on it. The hue comes from the text's hash, so one title
 * always gets the same colours and different titles are told apart.
 */
package com.qualario.essentials.utils

import androidx.compose.ui.graphics.Color

object ColorUtil {

    fun getPastelColorFor(text: String): Color = Color.hsl(hueOf(text), 0.6f, 0.85f)

    fun getVibrantColorFor(text: String): Color = Color.hsl(hueOf(text), 0.7f, 0.35f)

    private fun hueOf(text: String): Float = Math.floorMod(text.hashCode(), 360).toFloat()
}
