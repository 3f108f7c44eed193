/*
 * The service that keeps the island on screen while the island feature is on: it runs the
 * coordinator (and with it every plugin) and shows the island's window, and ends both when it is
 * stopped. It is the lifecycle and saved-state owner of the window's composition. sync starts or
 * stops it to follow the feature's switch; the app's start calls sync too.
 */
package com.qualario.essentials.island.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.lifecycleScope
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import kotlinx.coroutines.launch

class IslandService : Service(), LifecycleOwner, SavedStateRegistryOwner {
    private val lifecycleRegistry = LifecycleRegistry(this)
    private val savedState = SavedStateRegistryController.create(this)
    override val lifecycle: Lifecycle get() = lifecycleRegistry
    override val savedStateRegistry: SavedStateRegistry get() = savedState.savedStateRegistry

    lateinit var coordinator: IslandCoordinator
        private set
    private var window: IslandWindow? = null

    override fun onCreate() {
        super.onCreate()
        savedState.performRestore(null)
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
        coordinator = IslandCoordinator(this)
        val w = IslandWindow(this, coordinator, this)
        window = w
        try {
            w.show()
        } catch (e: Exception) {
            // No overlay permission: the island can't be shown until it is granted.
            window = null
        }
        coordinator.start()
        lifecycleScope.launch { w.hiddenGestures.collect(QueuePreviewCollector(coordinator)) }
        lifecycleRegistry.currentState = Lifecycle.State.RESUMED
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (window == null) {
            val w = IslandWindow(this, coordinator, this)
            try {
                w.show()
                window = w
                lifecycleScope.launch { w.hiddenGestures.collect(QueuePreviewCollector(coordinator)) }
            } catch (e: Exception) {
                // Still no overlay permission: the next start tries again.
            }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
        coordinator.stop()
        window?.remove()
        window = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /**
         * Starts the island when [enabled], else stops it. A start the system refuses while the
         * app is in the background is dropped; the next start from the app or its switch runs it.
         */
        fun sync(context: Context, enabled: Boolean) {
            val intent = Intent(context, IslandService::class.java)
            try {
                if (enabled) context.startService(intent) else context.stopService(intent)
            } catch (_: IllegalStateException) {
            }
        }
    }
}
