package com.qualario.essentials.island.remote

import android.graphics.Bitmap
import com.qualario.island.sdk.BriefCardPayload
import com.qualario.island.sdk.IslandSurfaceKey

/**
 * A brief card received from another app via the remote Island protocol.
 *
 * [assets] maps the asset ids the card references to bitmaps.
 */
class RemoteBriefCard(
    val packageName: String,
    val payload: BriefCardPayload,
    val assets: Map<String, Bitmap>,
    val handler: RemoteItemHandler,
) {
    /** card key scoped by the provider's package */
    val key: String get() = "$packageName:${payload.key}"

    /** the Island surface key for this brief */
    val surfaceKey: String get() = IslandSurfaceKey.brief(payload.key)

    /** true when the payload declares a page height */
    val hasPage: Boolean get() = payload.pageHeightDp != null
}
