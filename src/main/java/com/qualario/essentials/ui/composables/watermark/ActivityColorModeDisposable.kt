/*
 * Resets an Activity window's color mode when a disposable effect leaves composition, and on newer
 * platform versions also resets its HDR headroom.
 */
package com.qualario.essentials.ui.composables.watermark

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Build

import androidx.compose.runtime.DisposableEffectResult

/**
 * A [DisposableEffectResult] that restores the default color mode and desired HDR headroom
 * of the passed [Activity] instance.
 */
class ActivityColorModeDisposable(private val activity: Activity?) : DisposableEffectResult {

    override fun dispose() {
        // A null activity turns disposal into a no-op.
        activity?.apply {
            window.colorMode = ActivityInfo.COLOR_MODE_DEFAULT
            if (Build.VERSION.SDK_INT >= 35) {
                // Window.desiredHdrHeadroom exists only from API 35, so the version check stops
                // older devices from calling it.
                window.desiredHdrHeadroom = 1.0f
            }
        }
    }
}
