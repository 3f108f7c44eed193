/*
 * Builds, recognises and strips the prefix that marks brief-card surface keys.
 */
package com.qualario.island.sdk

/**
 * Well-known `surfaceUpdate` keys.
 */
object IslandSurfaceKey {
    /**
     * Example: brief("x") gives "brief.x", and briefCard turns it back into "x"; keys without the
     * prefix pass through briefCard unchanged.
     */
    private const val BRIEF_PREFIX = "brief."

    /** The surface key a [cardKey] brief card is hosted under. */
    fun brief(cardKey: String): String = BRIEF_PREFIX + cardKey

    /** True when [surfaceKey] is a brief card. */
    fun isBrief(surfaceKey: String): Boolean = surfaceKey.startsWith(BRIEF_PREFIX)

    /** The brief card key for a [brief] surface key (inverse of [brief]). */
    fun briefCard(surfaceKey: String): String = surfaceKey.removePrefix(BRIEF_PREFIX)
}
