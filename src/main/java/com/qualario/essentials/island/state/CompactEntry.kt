/*
 * One item as the compact layout engine sees it: its cell keys (and the cells it shows only when
 * alone), its rank, and the placement rules it asks for.
 */
package com.qualario.essentials.island.state

data class CompactEntry(
    val itemKey: String,
    val cellKeys: List<String>,
    val soloCellKeys: List<String> = emptyList(),
    /** Lower values are placed first. */
    val priority: Int = 0,
    val pinned: Boolean = false,
    /** Shown only beside others that all [needsCompany]. */
    val companionOnly: Boolean = false,
    val needsCompany: Boolean = false,
    /** Keeps the solo cells beside the item's own cell. */
    val keepTogether: Boolean = false
)
