/*
 * What an item shows at the Line stage (a peek): an icon, a start text before the camera and an
 * end text after it, an optional slot after the end text. condensed lines show only the icon and
 * the start text.
 */
package com.qualario.essentials.island.model

import androidx.compose.runtime.Composable

data class LineContent(
    val icon: @Composable () -> Unit = {},
    val start: String = "",
    val end: String = "",
    val endSlot: (@Composable () -> Unit)? = null,
    val showLeftIcon: Boolean = true,
    val condensed: Boolean = false
)
