/*
 * A counter that the Batteries settings bump after each change the widget preview must show (a new
 * order, an icon, a display option). The preview card reads it as a key, so a bump makes the card
 * read its sources and options again.
 */
package com.qualario.essentials.ui.features.battery

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

object BatteriesPreviewTrigger {
    val version: MutableIntState = mutableIntStateOf(0)

    fun bump() {
        version.intValue += 1
    }
}
