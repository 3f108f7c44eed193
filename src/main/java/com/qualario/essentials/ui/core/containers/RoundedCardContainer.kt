/*
 * The grouped card that settings rows sit in: a column clipped to large rounded corners, with a
 * small gap between its children. Rows draw their own (usually surfaceBright) backgrounds with
 * small corners, so the gaps show the screen behind them and the group reads as one card made of
 * segments. The container itself is transparent unless a containerColor is given, in which case
 * the whole card is filled with it.
 */
package com.qualario.essentials.ui.core.containers

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * @param spacing gap between the children.
 * @param cornerRadius radius of the card's outer corners; children are clipped to it.
 * @param containerColor fill behind the children and the gaps; transparent by default.
 */
@Composable
fun RoundedCardContainer(
    modifier: Modifier = Modifier,
    spacing: Dp = 2.dp,
    cornerRadius: Dp = 24.dp,
    containerColor: Color = Color.Transparent,
    content: @Composable ColumnScope.() -> Unit
) {
    val shape = RoundedCornerShape(cornerRadius)
    Column(
        modifier = modifier
            .clip(shape)
            .background(containerColor, shape),
        verticalArrangement = Arrangement.spacedBy(spacing),
        content = content
    )
}
