/*
 * Pairs a Dp width with composable content, and only the class itself can construct it.
 */
package com.qualario.essentials.island.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

class LineLeading private constructor(
    val width: Dp,
    val content: @Composable () -> Unit,
)
