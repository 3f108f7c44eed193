/*
 * A dropdown menu drawn as a stack of separate rounded segments instead of one sheet: the popup
 * itself is transparent and has no shadow, and its items (SegmentedDropdownMenuItem) each paint
 * their own background, with a small gap between them and large outer corners on the group, the
 * same look as RoundedCardContainer. Opening, dismissing and positioning are Material's
 * DropdownMenu: it anchors to the parent layout, shifted by offset.
 */
package com.qualario.essentials.ui.components.menus

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

// Outer corner radius of the group and the gap between its items.
private val GroupShape = RoundedCornerShape(20.dp)
private val ItemGap = 2.dp

@Composable
fun SegmentedDropdownMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    offset: DpOffset = DpOffset(0.dp, 0.dp),
    content: @Composable ColumnScope.() -> Unit
) {
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismissRequest,
        modifier = modifier,
        offset = offset,
        shape = GroupShape,
        containerColor = Color.Transparent,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp
    ) {
        // The group is as wide as its widest item, and every item fills that width.
        Column(
            modifier = Modifier
                .padding(horizontal = 8.dp)
                .width(IntrinsicSize.Max)
                .clip(GroupShape),
            verticalArrangement = Arrangement.spacedBy(ItemGap),
            content = content
        )
    }
}
