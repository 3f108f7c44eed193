/*
 * The Duo overlay's media part, run by the accessibility service while Duo is on: it follows the
 * media sessions the notification listener access shows (each through a MediaSessionCallback),
 * picks the one playing (the first in the system's order), and shows its title, artwork (or the
 * app's icon, loaded off the main thread by MediaArtworkLoader) and progress in a small overlay
 * window at the top of the screen. A change of track, play state or metadata re-evaluates; the
 * progress advances every second while playing; the overlay goes away when nothing plays. Without
 * notification listener access no sessions are visible and the overlay stays hidden.
 */
package com.qualario.essentials.services.handlers

import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.services.NotificationListener
import com.qualario.essentials.utils.AppUtil
import com.qualario.essentials.viewmodels.MainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class DuoOverlayHandler(private val context: Context) {

    val mainHandler = Handler(Looper.getMainLooper())
    val controllerCallbacks: MutableMap<MediaSession.Token, MediaController.Callback> = mutableMapOf()
    val monitoredControllers: MutableList<MediaController> = mutableListOf()

    /** The playing item's key (package and title), or null when nothing plays. */
    var currentMediaKey: String? = null
        private set
    var isMediaPlaying = false
        private set
    var currentArtOrIconBitmap: Bitmap? = null

    private val settings = SettingsRepository(context)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val windowManager = context.getSystemService(WindowManager::class.java)!!
    private val sessionManager = context.getSystemService(MediaSessionManager::class.java)
    private var current: MediaController? = null
    private var overlay: LinearLayout? = null

    private val sessionsListener = MediaSessionManager.OnActiveSessionsChangedListener { controllers ->
        val active = controllers.orEmpty().map { it.sessionToken }.toSet()
        monitoredControllers.filter { it.sessionToken !in active }.forEach { stale ->
            controllerCallbacks.remove(stale.sessionToken)?.let { stale.unregisterCallback(it) }
            monitoredControllers.remove(stale)
        }
        controllers.orEmpty().forEach(::monitor)
        reEvaluateAndApplyMedia()
    }

    private val progressTick = object : Runnable {
        override fun run() {
            updateMediaProgress()
            if (isMediaPlaying) mainHandler.postDelayed(this, 1000)
        }
    }

    /** Follows the active sessions; nothing when notification listener access is missing. */
    fun start() {
        val listener = ComponentName(context, NotificationListener::class.java)
        runCatching {
            sessionManager?.addOnActiveSessionsChangedListener(sessionsListener, listener, mainHandler)
            sessionManager?.getActiveSessions(listener).orEmpty().forEach(::monitor)
        }
        reEvaluateAndApplyMedia()
    }

    private fun monitor(controller: MediaController) {
        if (controllerCallbacks.containsKey(controller.sessionToken)) return
        val callback = MediaSessionCallback(this, controller)
        controller.registerCallback(callback, mainHandler)
        controllerCallbacks[controller.sessionToken] = callback
        monitoredControllers.add(controller)
    }

    /** Picks the playing session again and shows it, loading its artwork when the item changed. */
    fun reEvaluateAndApplyMedia() {
        val playing = if (settings.getBoolean(MainViewModel.KEY_DUO_ENABLED)) {
            monitoredControllers.firstOrNull { it.playbackState?.state == PlaybackState.STATE_PLAYING }
        } else {
            null
        }
        current = playing
        isMediaPlaying = playing != null
        if (playing == null) {
            currentMediaKey = null
            currentArtOrIconBitmap = null
        } else {
            val key = playing.packageName + "|" + playing.metadata?.getString(MediaMetadata.METADATA_KEY_TITLE)
            if (key != currentMediaKey) {
                currentMediaKey = key
                currentArtOrIconBitmap = null
                scope.launch { MediaArtworkLoader(this@DuoOverlayHandler, playing, key).load() }
            }
            mainHandler.removeCallbacks(progressTick)
            mainHandler.postDelayed(progressTick, 1000)
        }
        updateMediaProgress()
        checkAndApplyProgressNotificationState()
    }

    /** The item's own artwork (art, then album art, then display icon), else the playing app's icon. */
    fun extractMediaArtworkOrAppIcon(metadata: MediaMetadata?, controller: MediaController): Bitmap? =
        metadata?.getBitmap(MediaMetadata.METADATA_KEY_ART)
            ?: metadata?.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)
            ?: metadata?.getBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON)
            ?: runCatching {
                AppUtil.drawableToBitmap(context.packageManager.getApplicationIcon(controller.packageName))
            }.getOrNull()

    /** Writes the playing item's title, artwork and position into the overlay, when it shows. */
    fun updateMediaProgress() {
        val view = overlay ?: return
        val controller = current ?: return
        val metadata = controller.metadata
        (view.getChildAt(0) as ImageView).setImageBitmap(currentArtOrIconBitmap)
        (view.getChildAt(1) as TextView).text = metadata?.getString(MediaMetadata.METADATA_KEY_TITLE).orEmpty()
        val duration = metadata?.getLong(MediaMetadata.METADATA_KEY_DURATION) ?: 0L
        val progress = view.getChildAt(2) as ProgressBar
        progress.max = duration.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
        progress.progress = position(controller.playbackState).coerceIn(0L, duration).toInt()
    }

    /** Shows the overlay while media plays and removes it when nothing does. */
    fun checkAndApplyProgressNotificationState() {
        if (isMediaPlaying && overlay == null) {
            overlay = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(ImageView(context))
                addView(TextView(context))
                addView(ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal))
            }
            val params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT
            ).apply { gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL }
            runCatching { windowManager.addView(overlay, params) }
            updateMediaProgress()
        } else if (!isMediaPlaying) {
            overlay?.let { runCatching { windowManager.removeView(it) } }
            overlay = null
        }
    }

    /** The position now: the last reported one advanced by the time since, at the play speed. */
    private fun position(state: PlaybackState?): Long {
        state ?: return 0L
        if (state.state != PlaybackState.STATE_PLAYING || state.lastPositionUpdateTime <= 0L) return state.position
        val elapsed = SystemClock.elapsedRealtime() - state.lastPositionUpdateTime
        return state.position + (elapsed * state.playbackSpeed).toLong()
    }

    fun stop() {
        runCatching { sessionManager?.removeOnActiveSessionsChangedListener(sessionsListener) }
        controllerCallbacks.forEach { (token, callback) ->
            monitoredControllers.firstOrNull { it.sessionToken == token }?.unregisterCallback(callback)
        }
        controllerCallbacks.clear()
        monitoredControllers.clear()
        mainHandler.removeCallbacks(progressTick)
        isMediaPlaying = false
        checkAndApplyProgressNotificationState()
        scope.cancel()
    }
}
