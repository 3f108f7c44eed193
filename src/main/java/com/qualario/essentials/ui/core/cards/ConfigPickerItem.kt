/*
 * A settings row that picks one value from a short menu: leading icon, title and description, and
 * the current value (summary) at the end. Tapping the row opens a SegmentedDropdownMenu holding the
 * caller's items, anchored under the row's end; the menu closes after any enabled item is tapped
 * (and on an outside tap or back). A disabled row is dimmed and does not open the menu.
 */
package com.qualario.essentials.ui.core.cards

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.qualario.essentials.ui.components.menus.SegmentedDropdownMenu

// Alpha of a disabled row, as Material uses for disabled content.
private const val DISABLED_ALPHA = 0.38f

/**
 * @param summary the current value, shown at the end of the row.
 * @param content the menu items, usually SegmentedDropdownMenuItems; they need not close the menu
 *   themselves.
 */
@Composable
fun ConfigPickerItem(
    title: String,
    description: String,
    summary: String,
    @DrawableRes iconRes: Int,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable ColumnScope.() -> Unit
) {
    var expanded by remember { mutableStateOf(false) }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceBright, MaterialTheme.shapes.extraSmall)
            .clickable(enabled = enabled, role = Role.DropdownList) { expanded = true }
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .alpha(if (enabled) 1f else DISABLED_ALPHA),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = MaterialTheme.colorScheme.primary
        )
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurface
            )
            Text(
                text = description,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // The menu is anchored to this box, so it opens under the value at the row's end.
        Box {
            Text(
                text = summary,
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.primary
            )
            SegmentedDropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false },
                modifier = Modifier.pointerInput(Unit) { closeAfterItemTap { expanded = false } },
                content = content
            )
        }
    }
}

/**
 * Watches the menu's touches after the items have handled them (final pass) and calls [close] when
 * a tap ends with its release consumed, i.e. an enabled item took it as a click. Releases nobody
 * consumed (a disabled item, a gap) leave the menu open.
 */
private suspend fun PointerInputScope.closeAfterItemTap(close: () -> Unit) {
    awaitEachGesture {
        awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Final)
        while (true) {
            val change = awaitPointerEvent(PointerEventPass.Final).changes.firstOrNull() ?: break
            if (!change.pressed) {
                if (change.isConsumed) close()
                break
            }
        }
    }
}
