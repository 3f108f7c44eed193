/*
 * The island's own colours: the black of its body, which the queue tiles and their rings share.
 */
package com.qualario.essentials.island

import androidx.compose.ui.graphics.Color

object IslandChrome {
    val BODY: Color = Color.Black
}
