/*
 * Sorts media controllers so that playing or buffering ones come before all others, and a null
 * playback state counts as inactive.
 */
package com.qualario.essentials.services.automation.executors

import android.media.session.MediaController
import android.media.session.PlaybackState

class PlayingFirstComparator : Comparator<MediaController> {
    override fun compare(a: MediaController, b: MediaController): Int {
        // If only b is active, compareValues(true, false) is positive, which places a after b.
        val bPlaying = b.playbackState?.state == PlaybackState.STATE_PLAYING ||
                b.playbackState?.state == PlaybackState.STATE_BUFFERING
        val aPlaying = a.playbackState?.state == PlaybackState.STATE_PLAYING ||
                a.playbackState?.state == PlaybackState.STATE_BUFFERING
        return compareValues(bPlaying, aPlaying)
    }
}
