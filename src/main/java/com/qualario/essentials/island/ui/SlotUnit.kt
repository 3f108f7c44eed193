/*
 * Holds one slot's keys, priority, before flag, cells, optional chip color and side keys.
 */
package com.qualario.essentials.island.ui

import androidx.compose.ui.graphics.Color

internal class SlotUnit(
    val key: String,
    val itemKey: String,
    val priority: Int,
    val before: Boolean,
    val cells: List<CellEntry>,
    val chipColor: Color?,
    val sideKeys: List<String>,
)
