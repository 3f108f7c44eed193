/*
 * Exposes a "liked" flag that flashLiked() sets, keeps on for LIKED_MS in the caller's coroutine
 * scope and then clears, so island UI can observe it.
 */
package com.qualario.essentials.island.gestures

import kotlinx.coroutines.delay
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * In-island feedback for media actions that have no visible state change of their own
 * (currently only "like").
 */
object IslandMediaCue {
    /** How long the "liked" cue stays on, in milliseconds. */
    const val LIKED_MS = 1100L

    /**
     * Setting true while the flag is already true emits nothing new, because MutableStateFlow
     * skips equal values.
     */
    val liked = MutableStateFlow(false)

    fun flashLiked(scope: CoroutineScope) {
        scope.launch {
            liked.value = true
            delay(LIKED_MS)
            liked.value = false
        }
    }
}
