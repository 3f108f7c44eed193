/*
 * The live video wallpaper: plays, looped and muted, the video chosen for the home screen, or on
 * Android 14+ the one chosen for the lock screen when the system runs this engine there alone.
 * A video is a content uri of the user's (a custom video) or the https address of a default loop.
 * Besides playing while visible, it starts the video again from the beginning when the phone is
 * unlocked or when the screen turns on, whichever the wallpaper screen set. Settings are read when
 * the surface is made, so a new choice shows once the wallpaper is applied again.
 */
package com.qualario.essentials.services

import android.app.WallpaperManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder
import com.qualario.essentials.data.repository.SettingsRepository

class LiveWallpaperService : WallpaperService() {

    override fun onCreateEngine(): Engine = VideoEngine()

    private inner class VideoEngine : Engine() {
        private var player: MediaPlayer? = null

        private val restart = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                runCatching {
                    player?.run {
                        seekTo(0)
                        start()
                    }
                }
            }
        }

        override fun onSurfaceCreated(holder: SurfaceHolder) {
            val settings = SettingsRepository(this@LiveWallpaperService)
            val lockOnly = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                wallpaperFlags == WallpaperManager.FLAG_LOCK
            val video = settings.getString(if (lockOnly) KEY_LOCK_VIDEO else KEY_HOME_VIDEO) ?: DEFAULT_LOOPS.first().second
            var created: MediaPlayer? = null
            player = runCatching {
                MediaPlayer().also { created = it }.apply {
                    setDataSource(this@LiveWallpaperService, Uri.parse(video))
                    setSurface(holder.surface)
                    isLooping = true
                    setVolume(0f, 0f)
                    setOnPreparedListener { if (isVisible) it.start() }
                    prepareAsync()
                }
            }.onFailure { created?.release() }.getOrNull()
            val event = if (settings.getString(KEY_PLAY_ON) == PLAY_ON_SCREEN_ON) Intent.ACTION_SCREEN_ON else Intent.ACTION_USER_PRESENT
            registerReceiver(restart, IntentFilter(event))
        }

        override fun onVisibilityChanged(visible: Boolean) {
            runCatching { if (visible) player?.start() else player?.pause() }
        }

        override fun onSurfaceDestroyed(holder: SurfaceHolder) {
            runCatching { unregisterReceiver(restart) }
            player?.release()
            player = null
        }
    }

    companion object {
        const val KEY_HOME_VIDEO = "live_wallpaper_home_video"
        const val KEY_LOCK_VIDEO = "live_wallpaper_lock_video"

        /** The custom videos added, one content uri a line. */
        const val KEY_CUSTOM_VIDEOS = "live_wallpaper_custom_videos"
        const val KEY_PLAY_ON = "live_wallpaper_play_on"
        const val PLAY_ON_UNLOCK = "unlock"
        const val PLAY_ON_SCREEN_ON = "screen_on"

        /** The default loops: a name and the address the video streams from. */
        val DEFAULT_LOOPS = listOf(
            "Waves" to "https://wallpapers.example/loops/waves.mp4",
            "Clouds" to "https://wallpapers.example/loops/clouds.mp4",
            "Aurora" to "https://wallpapers.example/loops/aurora.mp4"
        )
    }
}
