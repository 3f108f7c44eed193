/*
 * Lets an expanded card draw a backdrop on the island's whole surface, under its content and
 * clipped with it: the island root provides the slot and draws what a card hands it. Returns true
 * when a surface takes the backdrop, false when there is none (the card then draws it itself).
 */
package com.qualario.essentials.island.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.rememberUpdatedState

/** The surface's backdrop slot; null outside an island surface. */
val LocalSurfaceBackdrop = compositionLocalOf<MutableState<(@Composable () -> Unit)?>?> { null }

@Composable
fun SurfaceBackdrop(content: @Composable () -> Unit): Boolean {
    val slot = LocalSurfaceBackdrop.current ?: return false
    val latest = rememberUpdatedState(content)
    SideEffect { slot.value = content }
    DisposableEffect(slot) { onDispose { if (slot.value === latest.value) slot.value = null } }
    return true
}
