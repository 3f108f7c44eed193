/*
 * What a plugin asks of the island for one of its items: a timed peek as a line, an expand into
 * the card, or a collapse back to compact. sticky keeps the stage until the user leaves it.
 */
package com.qualario.essentials.island.model

sealed class PluginRequest {
    abstract val key: String

    data class Peek(override val key: String, val durationMs: Long, val sticky: Boolean = false) : PluginRequest()
    data class Expand(override val key: String, val sticky: Boolean = false) : PluginRequest()
    data class Collapse(override val key: String) : PluginRequest()
}
