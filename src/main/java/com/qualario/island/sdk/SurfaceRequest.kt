/*
 * Carries a host binder token, a display id and a pixel size for a surface, packed into and out of
 * a Bundle under fixed private keys. toBundle and fromBundle share those keys so a request
 * round-trips, and fromBundle rejects bundles that have no token.
 */
package com.qualario.island.sdk

import android.os.Bundle
import android.os.IBinder

/** Describes the display a surface should render to. */
data class SurfaceRequest(
    val hostToken: IBinder,
    val displayId: Int,
    val widthPx: Int,
    val heightPx: Int,
) {
    fun toBundle(): Bundle = Bundle().apply {
        putBinder(KEY_TOKEN, hostToken)
        putInt(KEY_DISPLAY, displayId)
        putInt(KEY_WIDTH, widthPx)
        putInt(KEY_HEIGHT, heightPx)
    }

    companion object {
        /** Key, in a result bundle, for the sender's own package. */
        const val RESULT_PACKAGE = "package"

        private const val KEY_TOKEN = "token"
        private const val KEY_DISPLAY = "display"
        private const val KEY_WIDTH = "width"
        private const val KEY_HEIGHT = "height"

        /** Null when [bundle] lacks a host token. */
        fun fromBundle(bundle: Bundle): SurfaceRequest? {
            // Only the token is checked, because Bundle.getInt returns 0 for a missing key, so the
            // display, width and height can come back as 0.
            val token = bundle.getBinder(KEY_TOKEN) ?: return null
            return SurfaceRequest(
                hostToken = token,
                displayId = bundle.getInt(KEY_DISPLAY),
                widthPx = bundle.getInt(KEY_WIDTH),
                heightPx = bundle.getInt(KEY_HEIGHT),
            )
        }
    }
}
