/*
 * Converts an IslandPayload to and from its wire form, which is a schema number, Gson JSON text,
 * and a Bundle of bitmaps keyed by asset id. Decode also rejects newer schemas.
 */
package com.qualario.island.sdk

import android.graphics.Bitmap
import android.os.Bundle
import com.google.gson.Gson

object IslandCodec {

    private val gson = Gson()

    fun encode(payload: IslandPayload, assets: Map<String, Bitmap> = emptyMap()): Triple<Int, String, Bundle> {
        val json = gson.toJson(payload)
        val bundle = Bundle()
        assets.forEach { (id, bitmap) -> bundle.putParcelable(id, bitmap) }
        return Triple(payload.schema, json, bundle)
    }

    fun decode(schema: Int, json: String, assets: Bundle?): DecodedPayload? {
        // Reject schemas newer than this codec understands.
        if (schema > 1) return null

        // Malformed JSON throws and a JSON null returns null; both end decode with a null result.
        val payload = try {
            gson.fromJson(json, IslandPayload::class.java)
        } catch (e: Exception) {
            null
        } ?: return null

        val bitmaps = mutableMapOf<String, Bitmap>()
        if (assets != null) {
            // The Bitmap class loader is set before reading entries so they can be unparcelled.
            // Values that are not bitmaps are skipped.
            assets.classLoader = Bitmap::class.java.classLoader
            for (id in assets.keySet()) {
                val bmp = assets.get(id) as? Bitmap
                if (bmp != null) bitmaps[id] = bmp
            }
        }
        return DecodedPayload(payload, bitmaps)
    }
}
