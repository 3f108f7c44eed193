/*
 * Wraps another comparator, and only when it reports a tie puts paused controllers ahead of the
 * rest.
 */
package com.qualario.essentials.services.automation.executors

import android.media.session.MediaController
import android.media.session.PlaybackState

class PausedThenComparator(private val previous: Comparator<MediaController>) : Comparator<MediaController> {
    override fun compare(a: MediaController, b: MediaController): Int {
        val result = previous.compare(a, b)
        return if (result != 0) {
            result
        } else {
            // If only b is paused, the result is positive and b sorts first.
            val bPaused = b.playbackState?.state == PlaybackState.STATE_PAUSED
            val aPaused = a.playbackState?.state == PlaybackState.STATE_PAUSED
            compareValues(bPaused, aPaused)
        }
    }
}
