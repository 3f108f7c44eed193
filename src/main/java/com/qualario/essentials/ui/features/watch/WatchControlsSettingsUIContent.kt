/*
 * The Watch controls page: the phone actions the watch offers (flashlight, sound mode, stay awake,
 * lock phone) as a list that a long press and drag reorders, under the long-press hint. Each drop
 * saves the order under "watch_controls_order" (the control ids, comma-separated) and sends it to
 * the watch with the next device-info sync. A stored order keeps the ids it knows and appends any
 * control it lacks. The hint card and the drag handles are the slots of
 * `ComposableSingletons$WatchControlsSettingsUIKt`; this file has another name so that the Compose
 * compiler's own singletons for it don't clash with that object.
 */
package com.qualario.essentials.ui.features.watch

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.services.DeviceInfoSyncManager
import com.qualario.essentials.utils.HapticUtil
import sh.calvin.reorderable.ReorderableItem
import sh.calvin.reorderable.rememberReorderableLazyListState

private val Slots = `ComposableSingletons$WatchControlsSettingsUIKt`

/** The controls in their default order, each id with its label. */
private val CONTROLS = linkedMapOf(
    "flashlight" to R.string.watch_control_flashlight,
    "sound_mode" to R.string.watch_control_sound_mode,
    "stay_awake" to R.string.watch_control_stay_awake,
    "lock_phone" to R.string.watch_control_lock_phone
)

private const val HINT = "hint"

@Composable
fun WatchControlsSettingsUI() {
    val context = LocalContext.current
    val view = LocalView.current
    val settings = remember { SettingsRepository(context) }
    var order by remember {
        val stored = settings.getString(DeviceInfoSyncManager.KEY_WATCH_CONTROLS_ORDER).orEmpty()
            .split(',').filter { it in CONTROLS }.distinct()
        mutableStateOf(stored + CONTROLS.keys.filter { it !in stored })
    }
    val listState = rememberLazyListState()
    // Item 0 is the hint card, so a control's list index is one more than its place in [order].
    val reorderState = rememberReorderableLazyListState(listState) { from, to ->
        order = order.toMutableList().apply { add(to.index - 1, removeAt(from.index - 1)) }
        settings.putString(DeviceInfoSyncManager.KEY_WATCH_CONTROLS_ORDER, order.joinToString(","))
        DeviceInfoSyncManager.forceSync(context)
        HapticUtil.performVirtualKeyHaptic(view)
    }
    // Bounded, since the page around it scrolls; the four controls and the hint fit well inside.
    LazyColumn(
        state = listState,
        modifier = Modifier.heightIn(max = 560.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        // The hint leads the list as an item that stays in place; controls can't be dropped on it.
        item(key = HINT) {
            ReorderableItem(reorderState, key = HINT, enabled = false, content = Slots.getHintItem())
        }
        itemsIndexed(order, key = { _, id -> id }) { index, id ->
            ReorderableItem(reorderState, key = id) { isDragging ->
                val top = if (index == 0) 24.dp else 4.dp
                val bottom = if (index == order.size - 1) 24.dp else 4.dp
                Row(
                    modifier = Modifier
                        .longPressDraggableHandle()
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(top, top, bottom, bottom))
                        .background(MaterialTheme.colorScheme.surfaceBright)
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = stringResource(CONTROLS.getValue(id)),
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyLarge
                    )
                    // The handle shows at full tint while its row is carried, dimmed at rest.
                    if (isDragging) Slots.getDragHandleIcon()() else Slots.getDragHandleIconDimmed()()
                }
            }
        }
    }
}
