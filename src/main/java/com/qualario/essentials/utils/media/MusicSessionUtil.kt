/*
 * Searches the media sessions visible through the app's notification listener for the first one
 * that is playing, not excluded, and offers a previous or next action. Any failure returns null,
 * so callers cannot tell an error from no music playing.
 */
package com.qualario.essentials.utils.media

import android.content.ComponentName
import android.content.Context
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import com.qualario.essentials.services.NotificationListener

/**
 * Detects whether music is being played through a media session.
 *
 * A session counts only if it is PLAYING, does not belong to an excluded
 * package, and exposes skip actions (previous or next). Notification
 * listener access is required to read the active sessions.
 */
object MusicSessionUtil {

    /**
     * Finds the first qualifying playing media session, or null if none.
     *
     * @param excluded package names that must never count as music.
     */
    fun playingMusicSession(
        context: Context,
        excluded: Set<String> = emptySet()
    ): MediaController? {
        return try {
            val mediaSessionManager =
                context.getSystemService(Context.MEDIA_SESSION_SERVICE) as? MediaSessionManager
            val component = ComponentName(context, NotificationListener::class.java)
            // getActiveSessions needs the listener component that holds notification access; a
            // missing service or list also ends in null.
            mediaSessionManager?.getActiveSessions(component)?.firstOrNull { controller ->
                val state = controller.playbackState ?: return@firstOrNull false
                // actions is a bit mask, so ANDing with both skip flags is nonzero when either is
                // supported; a session without a playback state never counts.
                state.state == PlaybackState.STATE_PLAYING &&
                    controller.packageName !in excluded &&
                    (state.actions and (PlaybackState.ACTION_SKIP_TO_PREVIOUS or PlaybackState.ACTION_SKIP_TO_NEXT)) != 0L
            }
        } catch (e: Exception) {
            // SecurityException when notification access is missing, or API error.
            null
        }
    }

    /** Convenience boolean for [playingMusicSession]. */
    fun isPlayingMusic(
        context: Context,
        excluded: Set<String> = emptySet()
    ): Boolean = playingMusicSession(context, excluded) != null
}
