/*
 * Puts a provider-rendered surface into a local SurfaceView and sends taps to it as MotionEvents.
 * request stores the target view and size and starts attempt. attempt needs the provider and the
 * view's host token, and sends a SurfaceRequest whose callback hands the returned package back on
 * the main thread. Retries continue until a surface is embedded or the attempt limit is reached.
 * Retries, embedding and tap timing all run on one main-thread Handler. release stops retries,
 * turns away surfaces that arrive late and asks the provider to free its surface.
 */
package com.qualario.essentials.island.remote

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.SurfaceControlViewHost
import android.view.SurfaceView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.qualario.island.sdk.IIslandProvider
import com.qualario.island.sdk.ISurfaceCallback
import com.qualario.island.sdk.SurfaceRequest

/**
 * Embeds a provider's [android.view.SurfaceControlViewHost.SurfacePackage] into our own
 * [SurfaceView] via [SurfaceView.setChildSurfacePackage], and forwards touches (as raw
 * [MotionEvent]s) to the provider's view hierarchy.
 */
class RemoteSurfaceSession(
    private val provider: () -> IIslandProvider?,
    private val itemKey: String,
    private val onUnhandledTap: () -> Unit = {},
) {
    private var target: SurfaceView? = null
    private var targetWidthPx = 0
    private var targetHeightPx = 0
    // Counts only requests actually sent; retries while the provider or host token is missing do
    // not count toward MAX_ATTEMPTS.
    private var attempts = 0
    private var released = false
    private val main = Handler(Looper.getMainLooper())

    /** True once the provider's surface has been embedded and is rendering. */
    var hasSurface by mutableStateOf(false)
        private set

    /**
     * Time of the last [markHandled], so a tap that nothing claimed within [UNHANDLED_TAP_MS] can be
     * detected.
     */
    @Volatile
    private var handledAt = 0L

    /** Marks the latest tap as claimed by the provider. */
    fun markHandled() {
        // The delayed check in tap reads this stamp; @Volatile makes a write from another thread
        // visible to it.
        handledAt = SystemClock.uptimeMillis()
    }

    fun request(
        view: SurfaceView,
        widthPx: Int,
        heightPx: Int,
    ) {
        // Clearing released lets a session that was released earlier be used again.
        released = false
        target = view
        targetWidthPx = widthPx
        targetHeightPx = heightPx
        // Resetting gives a fresh budget of MAX_ATTEMPTS sent requests.
        attempts = 0
        attempt()
    }

    /** Re-run an embed once the provider is ready, if no surface is embedded yet. */
    fun onProviderReady() {
        if (!released && target != null && !hasSurface) {
            attempts = 0
            attempt()
        }
    }

    /** The provider connection went away: stop retrying and drop a perceived embed so a rebind re-acquires. */
    fun onProviderLost() {
        // Cancels the pending retry, and clears hasSurface so that onProviderReady or request will
        // embed again.
        main.removeCallbacks(retryRunnable)
        hasSurface = false
    }

    /**
     * Re-runs [attempt]: the provider or its surface may not be ready on the first request, so the
     * embed is retried until a surface arrives or the attempts run out.
     */
    private val retryRunnable = Runnable { attempt() }

    private fun attempt() {
        val view = target ?: return
        if (released) return
        // A missing provider or host token, such as a view not yet attached, retries after 250 ms
        // without using an attempt.
        val prov = provider() ?: return scheduleRetry(NOT_READY_RETRY_MS)
        val hostToken = view.hostToken ?: return scheduleRetry(NOT_READY_RETRY_MS)
        attempts++
        val request = SurfaceRequest(hostToken, view.display?.displayId ?: 0, targetWidthPx, targetHeightPx)
        val callback =
            object : ISurfaceCallback.Stub() {
                override fun onSurface(result: Bundle) {
                    // The class loader must be set before getParcelable so the SurfacePackage can
                    // be unparcelled.
                    result.classLoader = SurfaceControlViewHost.SurfacePackage::class.java.classLoader
                    val pkg = result.getParcelable<SurfaceControlViewHost.SurfacePackage>("package")
                    // The callback can arrive off the main thread, so the view and hasSurface are
                    // only touched from posted code.
                    main.post {
                        // A surface that arrives after release or for a view that is no longer the
                        // target, or a reply with no package, is released or dropped rather than
                        // embedded.
                        if (released || pkg == null || target !== view) {
                            pkg?.release()
                            return@post
                        }
                        // Cancels the NO_SURFACE retry that was scheduled when this request was
                        // sent.
                        main.removeCallbacks(retryRunnable)
                        view.setChildSurfacePackage(pkg)
                        hasSurface = true
                    }
                }
            }
        try {
            // Failures are ignored; the retry below is still scheduled.
            prov.requestSurface(itemKey, request.toBundle(), callback)
        } catch (_: Exception) {
        }
        // Re-ask in case no surface arrives for this request.
        scheduleRetry(NO_SURFACE_RETRY_MS)
    }

    private fun scheduleRetry(delayMs: Long) {
        // Removing first keeps at most one retry pending.
        main.removeCallbacks(retryRunnable)
        if (!released && !hasSurface && attempts < MAX_ATTEMPTS) main.postDelayed(retryRunnable, delayMs)
    }

    /** Ask the provider to resize this item's existing surface. */
    fun resize(
        widthPx: Int,
        heightPx: Int,
    ) {
        try {
            provider()?.resizeSurface(itemKey, widthPx, heightPx)
        } catch (_: Exception) {
        }
    }

    /**
     * Forward a tap as a raw down/up [MotionEvent] pair, the up following after [TAP_HOLD_MS].
     * Without an embedded surface, or if no [markHandled] follows within [UNHANDLED_TAP_MS],
     * [onUnhandledTap] runs instead.
     */
    fun tap(
        x: Float,
        y: Float,
    ) {
        if (!hasSurface) {
            onUnhandledTap()
            return
        }
        val downTime = SystemClock.uptimeMillis()
        send(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0))
        // A markHandled at or after downTime suppresses the fallback: for example, down at 1000
        // and markHandled at 1100 means nothing runs, while no mark means onUnhandledTap runs at
        // 1350.
        main.postDelayed({ if (handledAt < downTime) onUnhandledTap() }, UNHANDLED_TAP_MS)
        main.postDelayed(
            {
                // The up event shares the down event's downTime, so the two form one gesture.
                send(
                    MotionEvent.obtain(
                        downTime,
                        SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_UP,
                        x,
                        y,
                        0,
                    ),
                )
            },
            TAP_HOLD_MS,
        )
    }

    private fun send(event: MotionEvent) {
        try {
            provider()?.onSurfaceTouch(itemKey, event)
        } catch (_: Exception) {
        } finally {
            // The event is recycled whether or not sending succeeded.
            event.recycle()
        }
    }

    fun release() {
        // Setting released makes attempt return early and makes late surface callbacks release
        // their package.
        released = true
        target = null
        hasSurface = false
        main.removeCallbacks(retryRunnable)
        try {
            provider()?.releaseSurface(itemKey)
        } catch (_: Exception) {
        }
    }

    private companion object {
        // How long to wait for the provider to claim a tap before treating it as unhandled.
        const val UNHANDLED_TAP_MS = 350L
        /**
         * Gap between the forwarded down and up events of a tap.
         */
        const val TAP_HOLD_MS = 50L

        // Embed-retry policy: delays before re-asking for a surface, and the maximum number of requests.
        const val NOT_READY_RETRY_MS = 250L
        const val NO_SURFACE_RETRY_MS = 1_200L
        const val MAX_ATTEMPTS = 8
    }
}
