/*
 * String values for IslandItemPayload.placement: a dynamic or a pinned item.
 */
package com.qualario.island.sdk

/**
 * Where an item lives.
 */
object IslandPlacement {
    const val DYNAMIC = "dynamic"
    const val PINNED = "pinned"
}
