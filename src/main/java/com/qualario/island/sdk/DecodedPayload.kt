package com.qualario.island.sdk

import android.graphics.Bitmap

/** A payload together with its decoded [Bitmap] assets, keyed by asset id. */
class DecodedPayload(
    val payload: IslandPayload,
    val assets: Map<String, Bitmap>
)
