/*
 * Shows the battery widget's sources in one drag-to-reorder column with a separator row: a
 * built-in phone entry, the AirSync Mac entry and the bonded Bluetooth devices. Every row is keyed
 * by an address string in a single `order` list, and `byAddress` maps that string back to its
 * device. When a drag settles, `onMove` saves the order, refreshes the widget preview and the
 * widget, and keeps the AirSync connection flag in step with where `__mac` sits. Tapping a
 * Bluetooth row sets `editing`, which opens the icon sheet. Picking an icon saves an override and
 * bumps `version`, so the rows look up their icons again.
 */
package com.qualario.essentials.ui.features.battery

import android.appwidget.AppWidgetManager
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.services.widgets.BatteriesWidgetReceiver
import com.qualario.essentials.ui.core.sheets.EssentialsBottomSheet
import com.qualario.essentials.utils.BluetoothDeviceIcon
import com.qualario.essentials.utils.BluetoothDeviceIcons
import com.qualario.essentials.utils.BluetoothDeviceOrder
import com.qualario.essentials.utils.HapticUtil
import com.qualario.essentials.viewmodels.MainViewModel
import sh.calvin.reorderable.ReorderableColumn

/**
 * Labels each bonded device by its alias, then its name, then its address, and sorts
 * case-insensitively by that label. A missing manager or adapter gives an empty list. So does a
 * SecurityException, which Android throws when the app lacks the permission to read bonded
 * devices.
 */
private fun pairedDevices(context: Context): List<PairedDevice> = try {
    val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
    adapter?.bondedDevices?.map {
        PairedDevice(it.alias ?: it.name ?: it.address, it.address)
    }?.sortedBy { it.name.lowercase() } ?: emptyList()
} catch (_: SecurityException) {
    emptyList()
}

@Composable
fun BluetoothDeviceIconsSection(viewModel: MainViewModel, bluetoothEnabled: Boolean) {
    val context = LocalContext.current
    val view = LocalView.current
    // Recomputed only when `bluetoothEnabled` changes. The two built-in entries always come first
    // and use `__`-prefixed pseudo-addresses, so they can share one order list with real Bluetooth
    // addresses. With Bluetooth off, only the built-ins are listed.
    val devices = remember(bluetoothEnabled) {
        listOf(
            PairedDevice("Phone", "__phone", R.drawable.rounded_mobile_24),
            PairedDevice("AirSync - Your Mac", "__mac", R.drawable.rounded_laptop_mac_24)
        ) + if (bluetoothEnabled) pairedDevices(context) else emptyList()
    }
    // Counter bumped after each icon pick. It is a key of the `remember` that resolves row icons,
    // so changing it makes every Bluetooth row resolve its icon again.
    var version by remember { mutableIntStateOf(0) }
    // Device whose icon sheet is open; null means no sheet is shown.
    var editing by remember { mutableStateOf<PairedDevice?>(null) }

    // Single-list order mixing paired BT devices and built-in sources. Entries before the
    // `|` separator are shown; entries after are hidden. "__mac" is passed as hidden by
    // default while the AirSync connection is disabled.
    var order = remember(devices) {
        // Keyed on `devices`, so a changed device list reloads the order from storage. The AirSync
        // flag is read only at this point, not on every recomposition.
        mutableStateOf(
            BluetoothDeviceOrder.load(
                context,
                devices.map { it.address },
                if (viewModel.isAirSyncConnectionEnabled().value) emptySet() else setOf("__mac")
            )
        )
    }
    val byAddress = remember(devices) { devices.associateBy { it.address } }
    // -1 when the list has no separator; then the `hidden` check below is false for every row and
    // nothing is dimmed.
    val sepIndex = order.value.indexOf("|")

    // Persist the new order, refresh the widget preview and keep the AirSync connection
    // enabled only while __mac is before the separator.
    val onMove: (Int, Int) -> Unit = remember(order, context, viewModel) {
        { from, to ->
            val m = order.value.toMutableList()
            // The `to` index refers to the list after removal, which is also the item's final
            // position. Example: for [__phone, __mac, |, A] with from=3 and to=1, removing gives
            // [__phone, __mac, |], and inserting at 1 gives [__phone, A, __mac, |].
            m.add(to, m.removeAt(from))
            order.value = m
            BluetoothDeviceOrder.save(context, order.value)
            BatteriesPreviewTrigger.bump()
            val macIdx = order.value.indexOf("__mac")
            val sepIdx = order.value.indexOf("|")
            // For [__phone, __mac, |, A], 1 < 2 gives true. Dragging `__mac` below the separator
            // gives false, which turns the connection off. The setter below runs only when the
            // value actually differs from the current flag.
            val macOnWidget = macIdx < sepIdx
            if (macOnWidget != viewModel.isAirSyncConnectionEnabled().value) {
                viewModel.setAirSyncConnectionEnabled(macOnWidget, context)
            }
            // Explicit broadcast to the widget receiver with the standard update action, so placed
            // widgets redraw with the new order.
            context.sendBroadcast(Intent(context, BatteriesWidgetReceiver::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            })
        }
    }

    // The order changes and is saved only on `onSettle`, when the drop is committed. `onMove`
    // fires while dragging and only plays haptic feedback.
    ReorderableColumn(
        list = order.value,
        onSettle = onMove,
        verticalArrangement = Arrangement.spacedBy(2.dp),
        onMove = { HapticUtil.performVirtualKeyHaptic(view) }
    ) { index, item, _ ->
        key(item) {
            ReorderableItem {
                // The first row gets 24dp top corners and the last row 24dp bottom corners; inner
                // edges get 4dp, so the rows read as one grouped card. A one-row list is rounded
                // 24dp on both ends.
                val top = if (index == 0) 24.dp else 4.dp
                val bottom = if (index == order.value.size - 1) 24.dp else 4.dp
                val shape = RoundedCornerShape(top, top, bottom, bottom)
                // True only when a separator exists before this index. With `sepIndex` 2, the row
                // at index 3 is dimmed, while the separator itself and the rows at 0 and 1 are
                // not.
                val hidden = sepIndex in 0..<index

                // `onClick` does nothing. The button exists to carry `draggableHandle`, so a drag
                // can only start from this icon, not from a tap on the row.
                val handle: @Composable () -> Unit = {
                    IconButton(
                        onClick = {},
                        modifier = Modifier.draggableHandle()
                    ) {
                        Icon(
                            painterResource(R.drawable.rounded_drag_indicator_24),
                            contentDescription = stringResource(R.string.content_desc_drag_to_rearrange)
                        )
                    }
                }

                // The separator row is never dimmed or clickable and returns early, skipping the
                // device lookup.
                if (item == "|") {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(MaterialTheme.colorScheme.secondaryContainer, shape)
                            .padding(start = 16.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Text(
                            text = stringResource(R.string.bt_order_separator),
                            style = MaterialTheme.typography.labelLarge,
                            color = MaterialTheme.colorScheme.onSecondaryContainer,
                            modifier = Modifier.weight(1f)
                        )
                        handle()
                    }
                    return@ReorderableItem
                }

                // An address in the order that has no matching device renders as an empty item.
                val device = byAddress[item] ?: return@ReorderableItem
                // Built-in entries use their fixed icon. Other devices resolve one from their
                // address and name, cached per address and `version`.
                val iconRes = device.iconRes
                    ?: remember(device.address, version) {
                        BluetoothDeviceIcons.resolve(context, device.address, device.name)
                    }

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .alpha(if (hidden) 0.4f else 1f)
                        .background(MaterialTheme.colorScheme.surfaceBright, shape)
                        .clickable(enabled = device.iconRes == null) { editing = device }
                        .padding(start = 16.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Icon(
                        painter = painterResource(iconRes),
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.primary
                    )
                    Text(
                        text = device.name,
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.onSurface,
                        modifier = Modifier
                            .weight(1f)
                            .padding(start = 16.dp)
                    )
                    handle()
                }
            }
        }
    }

    // The sheet stays composed while `editing` is non-null. Dismissing it only clears `editing`
    // and saves nothing.
    editing?.let { device ->
        val dismiss = remember { { editing = null } }
        // Receives null from the Auto tile, which clears the override. The override is stored
        // before `version` is bumped, so the row's re-resolve sees the new value; then the sheet
        // closes and the widget is told to update.
        val onPick: (String?) -> Unit = remember(context, device) {
            { id ->
                BluetoothDeviceIcons.setOverride(context, device.address, id)
                version++
                BatteriesPreviewTrigger.bump()
                editing = null
                context.sendBroadcast(
                    Intent(context, BatteriesWidgetReceiver::class.java).apply {
                        action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                    }
                )
            }
        }
        BluetoothDeviceIconSheet(
            device = device,
            onDismiss = dismiss,
            onPick = onPick
        )
    }
}

/**
 * Lists an Auto tile and then every icon group in a scrolling area under the device name. The
 * current override id is read once when the sheet is composed. A tile is highlighted when its id
 * equals that override, and Auto is highlighted when there is none.
 */
@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
private fun BluetoothDeviceIconSheet(
    device: PairedDevice,
    onDismiss: () -> Unit,
    onPick: (String?) -> Unit
) {
    val context = LocalContext.current
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val current = remember {
        BluetoothDeviceIcons.getOverrideId(context, device.address)
    }

    EssentialsBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 0.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text = device.name,
                style = MaterialTheme.typography.headlineSmall,
                modifier = Modifier.padding(start = 8.dp, bottom = 4.dp)
            )
            // `fill = false` lets the scrolling list take at most the sheet's remaining height
            // without stretching when the content is short, so the title stays visible above it.
            Column(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Built on the spot with an empty id, but its click passes null rather than that
                // id. Its preview shows the icon `auto` picks from the device name.
                IconTile(
                    icon = BluetoothDeviceIcon(
                        id = "",
                        label = stringResource(R.string.bt_icon_auto),
                        res = BluetoothDeviceIcons.auto(device.name)
                    ),
                    selected = current == null,
                    wide = true,
                    onClick = { onPick(null) }
                )
                BluetoothDeviceIcons.groups.forEach { group ->
                    Text(
                        text = group.title,
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.padding(start = 8.dp, top = 8.dp)
                    )
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        group.icons.forEach { icon ->
                            IconTile(
                                icon = icon,
                                selected = current == icon.id,
                                wide = false,
                                onClick = { onPick(icon.id) }
                            )
                        }
                    }
                }
                // Bottom spacing after the last group, inside the scroll area so it scrolls with
                // the tiles.
                Box(Modifier.size(24.dp))
            }
        }
    }
}

/**
 * Selected tiles switch to the primary-container colours. Wide tiles fill the row; others are a
 * fixed 76dp, so the FlowRow wraps them into an even grid. Labels are kept to one line.
 */
@Composable
private fun IconTile(
    icon: BluetoothDeviceIcon,
    selected: Boolean,
    wide: Boolean,
    onClick: () -> Unit
) {
    val bg = if (selected) MaterialTheme.colorScheme.primaryContainer
        else MaterialTheme.colorScheme.surfaceBright
    val fg = if (selected) MaterialTheme.colorScheme.onPrimaryContainer
        else MaterialTheme.colorScheme.onSurface
    Column(
        modifier = Modifier
            .let { if (wide) it.fillMaxWidth() else it.width(76.dp) }
            .clip(RoundedCornerShape(20.dp))
            .background(bg)
            .clickable(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Icon(
            painter = painterResource(icon.res),
            contentDescription = null,
            tint = fg,
            modifier = Modifier.size(28.dp)
        )
        Text(
            text = icon.label,
            style = MaterialTheme.typography.labelSmall,
            color = fg,
            textAlign = TextAlign.Center,
            maxLines = 1
        )
    }
}
