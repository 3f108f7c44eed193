/*
 * The compact row as the layout engine placed it: cell keys before the camera (nearest first) and
 * after it, and the keys of the items that got a place.
 */
package com.qualario.essentials.island.state

data class CompactArrangement(
    val before: List<String>,
    val after: List<String>,
    val visibleItems: Set<String>
) {
    companion object {
        val empty = CompactArrangement(emptyList(), emptyList(), emptySet())
    }
}
