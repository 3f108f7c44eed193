/*
 * Draws a row of connected toggle buttons in which any number of items can be checked, and reports
 * each new selection to the caller as a set. Each tap builds that set from the caller's current
 * `selectedItems`, so the caller must pass the result back in for the buttons to change. While
 * translation mode is on, a long press on a segment opens a dropdown of translation options for
 * that segment. Choosing an option there closes the dropdown and stores a key that shows a
 * translation bottom sheet below the row until it is dismissed.
 */
package com.qualario.essentials.ui.core.pickers

import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonGroupDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ToggleButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.qualario.essentials.R

/**
 * A segmented picker that allows selecting multiple options at once.
 *
 * @param items The list of items to display as segments
 * @param selectedItems The set of currently selected items
 * @param onItemsSelected Callback when the selection changes
 * @param labelProvider Function to get the display label for each item
 * @param modifier Modifier for the picker
 * @param shape Shape of the picker container
 * @param allowEmpty Whether the selection can be empty (defaults to true)
 * @param title Title shown in the translation menu; falls back to the item's label
 * @param description Description shown in the translation menu
 */
@Composable
fun <T> MultiSegmentedPicker(
    items: List<T>,
    selectedItems: Set<T>,
    onItemsSelected: (Set<T>) -> Unit,
    labelProvider: (T) -> String,
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(24.dp),
    allowEmpty: Boolean = true,
    title: Any? = null,
    description: Any? = null
) {
    // The host view is kept so the haptic calls in the gesture handler and the click callback have
    // a view to act on.
    val view = androidx.compose.ui.platform.LocalView.current
    val isTranslationModeActive by com.qualario.essentials.translation.TranslationManager.isTranslationModeEnabled()
    // Holds the index of the segment whose dropdown is open; null means no dropdown is shown, and
    // only one can be open at a time.
    var activeMenuIndex by remember { mutableStateOf<Int?>(null) }
    // A non-null key shows the bottom sheet at the end of this function; it is set from the
    // dropdown and cleared when the sheet is dismissed.
    var translationSheetKey by remember { androidx.compose.runtime.mutableStateOf<String?>(null) }

    Row(
        modifier = modifier
            .clip(shape)
            .background(MaterialTheme.colorScheme.surfaceBright)
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(ButtonGroupDefaults.ConnectedSpaceBetween),
        verticalAlignment = Alignment.Top
    ) {
        // Each item becomes one equally weighted segment, so three items each take a third of the
        // row width.
        items.forEachIndexed { index, item ->
            val isSelected = selectedItems.contains(item)
            val label = labelProvider(item)

            // The long-press detector is attached only in translation mode; otherwise the segment
            // gets just its width weight.
            val itemModifier = if (isTranslationModeActive) {
                // Keyed on Unit, so the gesture loop keeps running across recompositions instead
                // of restarting.
                Modifier.weight(1f).pointerInput(Unit) {
                    awaitEachGesture {
                        // The Initial pass sees the press before the ToggleButton inside this Box
                        // handles it.
                        awaitFirstDown(pass = PointerEventPass.Initial)
                        val pressStartTime = System.currentTimeMillis()
                        var longPressTriggered = false
                        
                        var pointerEvent = currentEvent
                        // The loop runs until the first pointer is lifted, and the elapsed time is
                        // checked each time a pointer event arrives while the finger is still
                        // down, and once the threshold passes with the finger held still.
                        while (pointerEvent.changes.firstOrNull()?.pressed == true) {
                            val duration = System.currentTimeMillis() - pressStartTime
                            // The flag makes the menu open and the haptic fire once per press,
                            // however long the finger stays down.
                            if (duration >= 400 && !longPressTriggered) {
                                // Consuming here marks the held press as handled at 400 ms or
                                // later, when the menu opens.
                                pointerEvent.changes.first().consume()
                                com.qualario.essentials.utils.HapticUtil.performHeavyHaptic(view)
                                activeMenuIndex = index
                                longPressTriggered = true
                            }
                            pointerEvent = if (longPressTriggered) {
                                awaitPointerEvent(PointerEventPass.Initial)
                            } else {
                                // A finger held still sends no events, so the wait ends at 400 ms.
                                withTimeoutOrNull(400 - duration) {
                                    awaitPointerEvent(PointerEventPass.Initial)
                                } ?: pointerEvent
                            }
                        }
                        
                        // Consuming the release means the button underneath sees a consumed up
                        // event, so a long press does not also toggle the segment.
                        if (longPressTriggered) {
                            // Consume the release event after a long press
                            pointerEvent.changes.forEach { it.consume() }
                        }
                    }
                }
            } else {
                Modifier.weight(1f)
            }

            Box(
                modifier = itemModifier,
                contentAlignment = Alignment.TopStart
            ) {
                // The first matching branch wins, so with a single item (index 0 is also the last
                // index) the leading shape is used.
                val shapes = when (index) {
                    0 -> ButtonGroupDefaults.connectedLeadingButtonShapes()
                    items.lastIndex -> ButtonGroupDefaults.connectedTrailingButtonShapes()
                    else -> ButtonGroupDefaults.connectedMiddleButtonShapes()
                }

                // Checking adds the item; unchecking removes it unless that would leave the set
                // empty while `allowEmpty` is false. For example, with {A} selected and
                // `allowEmpty` false, unchecking A still calls `onItemsSelected`, but with {A}
                // unchanged.
                ToggleButton(
                    checked = isSelected,
                    onCheckedChange = { checked ->
                        // Haptic immediately on click
                        com.qualario.essentials.utils.HapticUtil.performUIHaptic(view)
                        val newSelection = if (!checked) {
                            // Allow deselecting if allowEmpty is true, or if more than one item is selected
                            if (allowEmpty || selectedItems.size > 1) {
                                selectedItems - item
                            } else {
                                selectedItems
                            }
                        } else {
                            selectedItems + item
                        }
                        onItemsSelected(newSelection)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics { role = Role.Checkbox },
                    shapes = shapes,
                ) {
                    // The label scrolls as a marquee on one line instead of wrapping when the
                    // segment is too narrow.
                    Text(
                        text = label,
                        modifier = Modifier.basicMarquee(),
                        fontSize = dimensionResource(R.dimen.font_small).value.sp,
                        maxLines = 1
                    )
                }

                // The dropdown is composed only under the segment that was long-pressed, so it
                // anchors to that segment's Box.
                if (activeMenuIndex == index) {
                    com.qualario.essentials.ui.components.menus.SegmentedDropdownMenu(
                        expanded = activeMenuIndex == index,
                        onDismissRequest = { activeMenuIndex = null }
                    ) {
                        // When no title is passed, the long-pressed item's own label becomes the
                        // menu title.
                        val menuTitle = title ?: label
                        val menuDescription = description
                        
                        // The menu receives every segment's label, not just the pressed one.
                        val allOptions = items.map { labelProvider(it) }
                        
                        com.qualario.essentials.translation.ui.TranslationMenuItems(
                            title = menuTitle,
                            description = menuDescription,
                            options = allOptions,
                            onSelectKey = { key ->
                                activeMenuIndex = null
                                translationSheetKey = key
                            }
                        )
                    }
                }
            }
        }
    }

    // The sheet sits outside the Row, so it stays shown after the dropdown that opened it has been
    // cleared.
    translationSheetKey?.let { key ->
        com.qualario.essentials.translation.ui.TranslationBottomSheet(
            stringKey = key,
            onDismissRequest = { translationSheetKey = null }
        )
    }
}
