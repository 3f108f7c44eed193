/*
 * Keeps the live content of the search bar widget current while a style needs it. For the
 * "widget" style it hosts the app widget the settings name (an AppWidgetHost of its own, bound
 * through the system, or after the privileged shell grants this app the bind permission) and
 * hands each RemoteViews that widget publishes to the search bar through [currentRemoteViews]; a
 * widget that can't be bound here, or that needs a configuration screen first, is unsupported. For
 * the "music" style it follows the playing media session (seen through the app's notification
 * listener) and stores its title, artist and artwork (files/music_artwork.png). After each change
 * it raises SearchbarRenderState.revision and redraws the widget. For any other style it stops.
 */
package com.qualario.essentials.services.widgets

import android.app.Service
import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.IBinder
import android.widget.RemoteViews
import androidx.glance.appwidget.updateAll
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.services.NotificationListener
import com.qualario.essentials.utils.ShellUtils
import com.qualario.essentials.utils.media.MusicSessionUtil
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class WidgetScraperService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var host: AppWidgetHost? = null
    private var controller: MediaController? = null
    private val musicWriteLock = Mutex()

    private val sessionsListener = MediaSessionManager.OnActiveSessionsChangedListener { followPlayingSession() }

    private val mediaCallback = object : MediaController.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadata?) = followPlayingSession()

        override fun onPlaybackStateChanged(state: PlaybackState?) = followPlayingSession()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /** Reads the style again on every start, so the settings screen restarts it after a change. */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        stopMirroring()
        stopMusic()
        when (SettingsRepository(this).getPixelSearchbarType()) {
            "widget" -> startMirroring()
            "music" -> startMusic()
            else -> stopSelf()
        }
        return START_STICKY
    }

    override fun onDestroy() {
        stopMirroring()
        stopMusic()
        scope.cancel()
    }

    private fun startMirroring() {
        val provider = SettingsRepository(this).getPixelSearchbarWidgetProvider()?.let(ComponentName::unflattenFromString) ?: return
        val manager = AppWidgetManager.getInstance(this)
        val widgetHost = object : AppWidgetHost(this, HOST_ID) {
            override fun onCreateView(context: Context, appWidgetId: Int, appWidget: AppWidgetProviderInfo?): AppWidgetHostView =
                MirrorView(context)
        }
        val id = widgetHost.allocateAppWidgetId()
        val bound = manager.bindAppWidgetIdIfAllowed(id, provider) || (grantBind() && manager.bindAppWidgetIdIfAllowed(id, provider))
        val info = if (bound) manager.getAppWidgetInfo(id) else null
        unsupported = info == null || info.configure != null
        if (unsupported) {
            widgetHost.deleteAppWidgetId(id)
            publish(null)
            return
        }
        host = widgetHost
        widgetHost.startListening()
        widgetHost.createView(this, id, info)
    }

    /** Asks the privileged shell to let this app bind app widgets; false without Shizuku or root. */
    private fun grantBind(): Boolean =
        ShellUtils.hasPermission(this) && ShellUtils.runCommand(this, "appwidget grantbind --package $packageName --user 0")

    private fun stopMirroring() {
        host?.let {
            it.stopListening()
            it.deleteHost()
        }
        host = null
    }

    private fun startMusic() {
        runCatching {
            getSystemService(MediaSessionManager::class.java)
                ?.addOnActiveSessionsChangedListener(sessionsListener, ComponentName(this, NotificationListener::class.java))
        }
        followPlayingSession()
    }

    private fun stopMusic() {
        runCatching { getSystemService(MediaSessionManager::class.java)?.removeOnActiveSessionsChangedListener(sessionsListener) }
        controller?.unregisterCallback(mediaCallback)
        controller = null
    }

    /** Follows the session that plays now, if any, and shows its track (or none). */
    private fun followPlayingSession() {
        val session = MusicSessionUtil.playingMusicSession(this)
        if (session?.sessionToken != controller?.sessionToken) {
            controller?.unregisterCallback(mediaCallback)
            controller = session
            session?.registerCallback(mediaCallback)
        }
        val metadata = session?.metadata
        val title = metadata?.getString(MediaMetadata.METADATA_KEY_TITLE).orEmpty()
        val artist = metadata?.getString(MediaMetadata.METADATA_KEY_ARTIST).orEmpty()
        val artwork = metadata?.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART) ?: metadata?.getBitmap(MediaMetadata.METADATA_KEY_ART)
        scope.launch {
            musicWriteLock.withLock {
                withContext(Dispatchers.IO) {
                    SettingsRepository(this@WidgetScraperService).setPixelSearchbarMusic(title, artist)
                    val file = File(filesDir, "music_artwork.png")
                    if (artwork != null) file.outputStream().use { artwork.compress(Bitmap.CompressFormat.PNG, 100, it) } else file.delete()
                }
            }
            redraw()
        }
    }

    private fun publish(views: RemoteViews?) {
        currentRemoteViews = views
        scope.launch { redraw() }
    }

    private suspend fun redraw() {
        SearchbarRenderState.revision++
        PixelSearchbarWidget().updateAll(this)
    }

    /** The host view of the mirrored widget: it hands on each RemoteViews the widget publishes. */
    private inner class MirrorView(context: Context) : AppWidgetHostView(context) {
        override fun updateAppWidget(remoteViews: RemoteViews?) {
            super.updateAppWidget(remoteViews)
            publish(remoteViews)
        }
    }

    companion object {
        private const val HOST_ID = 0x5ea4

        /** The latest views of the mirrored widget; null before it publishes any. */
        @Volatile
        var currentRemoteViews: RemoteViews? = null
            private set

        @Volatile
        private var unsupported = false

        /** True when the chosen widget can't be mirrored here (not bindable, or it needs configuring). */
        fun isUnsupported(): Boolean = unsupported
    }
}
