/*
 * One clip of the keyboard's clipboard history: its text on two lines at most, in a rounded tile
 * that pastes the clip when tapped.
 */
package com.qualario.essentials.ui.ime

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun ClipboardItem(text: String, onPasteClick: () -> Unit, modifier: Modifier = Modifier, shape: Shape) {
    Text(
        text = text,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
        color = MaterialTheme.colorScheme.onSurface,
        modifier = modifier
            .clip(shape)
            .background(MaterialTheme.colorScheme.surfaceContainerHigh)
            .clickable(onClick = onPasteClick)
            .padding(horizontal = 16.dp, vertical = 12.dp)
    )
}
