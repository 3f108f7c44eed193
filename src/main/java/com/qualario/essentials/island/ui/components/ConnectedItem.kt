package com.qualario.essentials.island.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// One item of a connected button group. A null container leaves the item
// without a container colour of its own.
class ConnectedItem(
    val onClick: () -> Unit,
    val container: Color? = null,
    val enabled: Boolean = true,
    val content: @Composable () -> Unit,
)
