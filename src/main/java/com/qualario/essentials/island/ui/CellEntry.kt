/*
 * One compact cell together with the key of the item it belongs to, as the compact row groups
 * them into slots.
 */
package com.qualario.essentials.island.ui

import com.qualario.essentials.island.model.CompactCell

class CellEntry(val itemKey: String, val cell: CompactCell)
