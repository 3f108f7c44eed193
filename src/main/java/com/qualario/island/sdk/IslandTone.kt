/*
 * String constants for the tone a surface carries: none, accent or alert.
 */
package com.qualario.island.sdk

/**
 * Tone values a surface can carry.
 */
object IslandTone {
    const val NONE = "none"

    const val ACCENT = "accent"

    const val ALERT = "alert"
}
