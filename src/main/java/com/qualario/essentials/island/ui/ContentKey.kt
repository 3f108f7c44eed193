package com.qualario.essentials.island.ui

import com.qualario.essentials.island.model.IslandStage

// Identity of the island's shown content: its stage plus the item within it.
data class ContentKey(val stage: IslandStage, val itemKey: String?)
