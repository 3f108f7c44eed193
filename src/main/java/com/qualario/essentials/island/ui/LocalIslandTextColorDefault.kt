/*
 * Function object whose invoke always returns a null Color.
 */
package com.qualario.essentials.island.ui

import androidx.compose.ui.graphics.Color

private object LocalIslandTextColorDefault : () -> Color? {
    override fun invoke(): Color? = null
}
