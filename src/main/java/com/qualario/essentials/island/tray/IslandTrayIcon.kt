/*
 * One icon of a queue tray: the icon's own drawing on the island's body colour, clipped to the
 * given shape and inset by the padding.
 */
package com.qualario.essentials.island.tray

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import com.qualario.essentials.island.IslandChrome
import com.qualario.essentials.island.model.StackIcon

@Composable
fun IslandTrayIcon(icon: StackIcon, size: Dp, shape: Shape, contentPadding: Dp) {
    Box(
        modifier = Modifier.size(size).clip(shape).background(IslandChrome.BODY).padding(contentPadding),
        contentAlignment = Alignment.Center
    ) { icon.content(size - contentPadding * 2) }
}
