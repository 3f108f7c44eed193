/*
 * Wraps the IIslandHost binder in typed calls. Publish encodes a payload through IslandCodec and
 * forwards its schema, JSON and asset bundle. Snapshot passes a bitmap straight through. Every
 * other operation goes through send as a request made of an item key, a type string and an
 * argument Bundle. Any call may throw RemoteException from the binder.
 */
package com.qualario.island.sdk

import android.graphics.Bitmap
import android.os.Bundle
import android.os.RemoteException

/**
 * Typed handle over the host binder.
 */
class IslandHostHandle(private val host: IIslandHost) {

    /** Publish the item's payload and its assets (bitmaps). */
    @Throws(RemoteException::class)
    fun publish(payload: IslandPayload, assets: Map<String, Bitmap> = emptyMap()) {
        // The codec triple comes back in the order schema, JSON text, then the bundle of bitmaps
        // keyed by asset id, and it is forwarded unchanged.
        val (schema, json, bundle) = IslandCodec.encode(payload, assets)
        host.publish(schema, json, bundle)
    }

    /** Send a bitmap snapshot for the item to the host. */
    @Throws(RemoteException::class)
    fun snapshot(itemKey: String, bitmap: Bitmap) = host.snapshot(itemKey, bitmap)

    /** Request the item peek for [durationMs]; [sticky] is passed along to the host. */
    @Throws(RemoteException::class)
    fun peek(itemKey: String, durationMs: Long = 0L, sticky: Boolean = false) =
        send(itemKey, "peek", Bundle().apply {
            // These key strings travel inside the request Bundle, so renaming one changes what the
            // host receives.
            putLong("duration_ms", durationMs)
            putBoolean("sticky", sticky)
        })

    /** Request the item expand; [sticky] is passed along to the host. */
    @Throws(RemoteException::class)
    fun expand(itemKey: String, sticky: Boolean = false) =
        send(itemKey, "expand", Bundle().apply { putBoolean("sticky", sticky) })

    @Throws(RemoteException::class)
    fun collapse(itemKey: String) = send(itemKey, "collapse")

    @Throws(RemoteException::class)
    fun dismiss(itemKey: String) = send(itemKey, "dismiss")

    @Throws(RemoteException::class)
    fun openApp(itemKey: String) = send(itemKey, "open_app")

    @Throws(RemoteException::class)
    fun keepAlive(itemKey: String) = send(itemKey, "keep_alive")

    /** Resize the item to [heightPx] pixels. */
    @Throws(RemoteException::class)
    fun resize(itemKey: String, heightPx: Int) =
        send(itemKey, "resize", Bundle().apply { putInt("height_px", heightPx) })

    /** Toggle the item's text input mode. */
    @Throws(RemoteException::class)
    fun setTextInput(itemKey: String, active: Boolean) =
        send(itemKey, "text_input", Bundle().apply { putBoolean("active", active) })

    /**
     * Requests without arguments send an empty Bundle, never null.
     */
    @Throws(RemoteException::class)
    private fun send(itemKey: String, type: String, args: Bundle = Bundle()) =
        host.request(itemKey, type, args)
}
