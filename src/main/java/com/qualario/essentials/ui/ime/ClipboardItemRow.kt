/*
 * Wraps ClipboardItem for the clipboard list, binding one clip's text and the keyboard's corner
 * rounding to it.
 */
package com.qualario.essentials.ui.ime

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/**
 * Foreground of a clipboard entry: pasting it also leaves clipboard mode.
 */
@Composable
fun ClipboardItemRow(
    keyRoundness: Dp,
    clipText: String,
    onPasteClick: (String) -> Unit,
    isClipboardMode: MutableState<Boolean>
) {
    // The paste callback runs first, then isClipboardMode is cleared, so clipboard mode ends right
    // after the text is handed on.
    ClipboardItem(
        text = clipText,
        onPasteClick = {
            onPasteClick(clipText)
            isClipboardMode.value = false
        },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(keyRoundness)
    )
}
