/*
 * Renders one automation as a list row: a card whose left panel shows the automation's trigger,
 * state, app set or shortcut kind with an icon, title and optional summary, and whose right panel
 * shows the actions it runs. AutomationItem drives the row and asks automationSummary for the
 * supporting line, which in turn uses formatTime and formatDays. Each action is drawn with
 * ActionItem. The only local state is whether the long-press menu is open; selection, enabling,
 * testing, editing and deletion are all reported through callbacks, so the caller owns the
 * Automation and the selection set. Icon ids coming from the model are checked against the app's
 * resources before painting and fall back to a fixed placeholder drawable.
 */
package com.qualario.essentials.ui.components.diy

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.domain.diy.Action
import com.qualario.essentials.domain.diy.Automation
import com.qualario.essentials.ui.components.menus.SegmentedDropdownMenu
import com.qualario.essentials.ui.components.menus.SegmentedDropdownMenuItem
import com.qualario.essentials.ui.core.containers.RoundedCardContainer
import com.qualario.essentials.ui.theme.EssentialsTheme
import com.qualario.essentials.utils.HapticUtil

/**
 * Draws a single automation card and routes user input to the caller's callbacks. While
 * selectionMode is true, taps and long presses both mean "toggle selection"; outside selection
 * mode a tap calls onClick and a long press opens the local menu. Nothing here changes automation,
 * so after onToggle or onDelete the card only updates once the caller passes a new Automation.
 */
@Composable
fun AutomationItem(
    automation: Automation,
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {},
    onDelete: () -> Unit = {},
    onToggle: () -> Unit = {},
    onTest: () -> Unit = {},
    selectionMode: Boolean = false,
    selected: Boolean = false,
    onSelectedChange: (Boolean) -> Unit = {}
) {
    // The host View is captured for the haptic calls, which fire before every click, long click
    // and checkbox change.
    val view = LocalView.current
    // Menu visibility lives only in this composition; every menu item sets it back to false before
    // invoking its callback, so the menu closes even if the callback removes this item.
    var showMenu by remember { mutableStateOf(false) }
    // Disabled automations are drawn at half opacity over the whole card but stay fully clickable,
    // since the alpha is the only effect of isEnabled on the card itself.
    Card(
        modifier = modifier
            .combinedClickable(
                onClick = {
                    HapticUtil.performVirtualKeyHaptic(view)
                    if (selectionMode) {
                        // In selection mode a tap flips the current selection instead of opening
                        // the editor; the caller must feed the new value back through selected for
                        // the checkbox to follow.
                        onSelectedChange(!selected)
                    } else {
                        onClick()
                    }
                },
                onLongClick = {
                    HapticUtil.performVirtualKeyHaptic(view)
                    if (selectionMode) {
                        onSelectedChange(!selected)
                    } else {
                        // The menu opens only outside selection mode, so the menu and the
                        // checkboxes are never both reachable from one gesture.
                        showMenu = true
                    }
                }
            )
            .alpha(if (automation.isEnabled) 1f else 0.5f),
        shape = MaterialTheme.shapes.extraSmall,
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceBright
        )
    ) {
        // The Box with TopStart alignment anchors the dropdown at the card's top-left corner, and
        // the zero DpOffset keeps it there.
        Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
            // Menu order is toggle, test, edit, select, delete; Edit reuses the same onClick as a
            // plain tap, and Select always passes true, so it adds this item rather than flipping
            // it.
            SegmentedDropdownMenu(
                expanded = showMenu,
                onDismissRequest = { showMenu = false },
                offset = DpOffset(0.dp, 0.dp)
            ) {
                // 0. Toggle (Enable/Disable)
                SegmentedDropdownMenuItem(
                    text = {
                        Text(
                            if (automation.isEnabled) stringResource(R.string.action_disable)
                            else stringResource(R.string.action_enable)
                        )
                    },
                    onClick = {
                        showMenu = false
                        onToggle()
                    },
                    leadingIcon = {
                        Icon(
                            painter = painterResource(
                                if (automation.isEnabled) R.drawable.rounded_close_24
                                else R.drawable.rounded_check_24
                            ),
                            contentDescription = null
                        )
                    }
                )
                // 1. Test
                SegmentedDropdownMenuItem(
                    text = { Text(text = "Test") },
                    onClick = { showMenu = false; onTest() },
                    leadingIcon = {
                        Icon(
                            painter = painterResource(R.drawable.rounded_play_arrow_24),
                            contentDescription = null
                        )
                    }
                )

                // 2. Edit
                SegmentedDropdownMenuItem(
                    text = { Text(text = "Edit") },
                    onClick = { showMenu = false; onClick() },
                    leadingIcon = {
                        Icon(
                            painter = painterResource(R.drawable.rounded_edit_24),
                            contentDescription = null
                        )
                    }
                )

                // 3. Select
                SegmentedDropdownMenuItem(
                    text = { Text(text = "Select") },
                    onClick = { showMenu = false; onSelectedChange(true) },
                    leadingIcon = {
                        Icon(
                            painter = painterResource(R.drawable.rounded_check_box_24),
                            contentDescription = null
                        )
                    }
                )

                // 4. Delete
                SegmentedDropdownMenuItem(
                    text = { Text(text = "Delete") },
                    onClick = { showMenu = false; onDelete() },
                    leadingIcon = {
                        Icon(
                            painter = painterResource(R.drawable.rounded_delete_24),
                            contentDescription = null
                        )
                    }
                )
            }
            // IntrinsicSize.Min height makes the row as tall as its tallest child, which lets the
            // left card and the two-arrow column below fill that height with fillMaxHeight instead
            // of collapsing or growing without bound.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(8.dp)
                    .height(IntrinsicSize.Min),
                verticalAlignment = Alignment.CenterVertically,
            ) {

                // The checkbox slides in and out horizontally with selectionMode, pushing the two
                // weighted cards narrower rather than overlaying them.
                AnimatedVisibility(
                    visible = selectionMode,
                    enter = expandHorizontally() + fadeIn(),
                    exit = shrinkHorizontally() + fadeOut()
                ) {
                    // The checkbox reports its new value directly, so it sets the selection rather
                    // than toggling it as the card tap does.
                    Checkbox(
                        checked = selected,
                        onCheckedChange = {
                            HapticUtil.performVirtualKeyHaptic(view)
                            onSelectedChange(it)
                        }
                    )
                }

                // Both cards take weight 1f, so they split equally the width left after the
                // optional checkbox and the arrow column.
                RoundedCardContainer(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    cornerRadius = 18.dp,
                ) {
                    // Trigger and state icons come from the model and are null when the automation
                    // has no trigger or state; the other types map to fixed drawables. The when is
                    // exhaustive over Automation.Type, so a new type will not compile until it
                    // gets an icon here and a title below.
                    val icon = when (automation.type) {
                        Automation.Type.TRIGGER -> automation.trigger?.icon
                        Automation.Type.STATE -> automation.state?.icon
                        Automation.Type.APP -> R.drawable.rounded_apps_24
                        Automation.Type.ACTION_SHORTCUT -> R.drawable.rounded_rocket_launch_24
                        Automation.Type.ACCESSIBILITY_SHORTCUT,
                        Automation.Type.ACCESSIBILITY_SHORTCUT_1 -> R.drawable.rounded_circle_24
                        Automation.Type.ACCESSIBILITY_SHORTCUT_2 -> R.drawable.rounded_pentagon_24
                        Automation.Type.ACCESSIBILITY_SHORTCUT_3 -> R.drawable.rounded_square_24
                        Automation.Type.PIXEL_SEARCHBAR -> R.drawable.rounded_search_24
                    }
                    // The title comes from the same type switch; for TRIGGER and STATE it is null
                    // whenever the matching trigger or state is null.
                    val title = when (automation.type) {
                        Automation.Type.TRIGGER -> {
                            val trigger = automation.trigger
                            when (trigger) {
                                is com.qualario.essentials.domain.diy.Trigger.ArriveAtLocation -> {
                                    // A blank place name counts as no name, so the generic trigger
                                    // title is used; for example, placeName "Home" formats the
                                    // named string with "Home", while "" or "  " falls back to
                                    // trigger.title.
                                    val name = trigger.placeName.takeIf {
                                        it.isNotBlank()
                                    }
                                    name?.let {
                                        stringResource(
                                            R.string.diy_trigger_arrive_location_named,
                                            it
                                        )
                                    } ?: stringResource(
                                        trigger.title
                                    )
                                }

                                is com.qualario.essentials.domain.diy.Trigger.LeaveLocation -> {
                                    // This follows the same rule as arrival: only a non-blank
                                    // place name selects the named leave string.
                                    val name = trigger.placeName.takeIf {
                                        it.isNotBlank()
                                    }
                                    name?.let {
                                        stringResource(
                                            R.string.diy_trigger_leave_location_named,
                                            it
                                        )
                                    } ?: stringResource(
                                        trigger.title
                                    )
                                }

                                else -> trigger?.title?.let { stringResource(it) }
                            }
                        }

                        // A null state gives a null title, which hides the whole left panel
                        // content below.
                        Automation.Type.STATE -> automation.state?.title?.let {
                            stringResource(
                                it
                            )
                        }

                        Automation.Type.APP -> {
                            // The app count is appended outside the string resource, so two
                            // selected packages show as the resolved title followed by " (2)".
                            stringResource(R.string.diy_create_app_title) + " (" + automation.selectedApps.size + ")"
                        }

                        Automation.Type.ACTION_SHORTCUT -> {
                            stringResource(R.string.diy_create_action_shortcut_title)
                        }

                        Automation.Type.ACCESSIBILITY_SHORTCUT,
                        Automation.Type.ACCESSIBILITY_SHORTCUT_1 -> {
                            stringResource(R.string.diy_create_accessibility_shortcut_1_title)
                        }

                        Automation.Type.ACCESSIBILITY_SHORTCUT_2 -> {
                            stringResource(R.string.diy_create_accessibility_shortcut_2_title)
                        }

                        Automation.Type.ACCESSIBILITY_SHORTCUT_3 -> {
                            stringResource(R.string.diy_create_accessibility_shortcut_3_title)
                        }

                        Automation.Type.PIXEL_SEARCHBAR -> {
                            stringResource(R.string.diy_create_pixel_searchbar_title)
                        }
                    }

                    // If either icon or title is null the left card renders empty instead of
                    // half-filled; this happens only for TRIGGER or STATE with no trigger or state
                    // set.
                    if (icon != null && title != null) {
                        Surface(
                            modifier = Modifier.fillMaxSize(),
                            shape = RoundedCornerShape(16.dp),
                            color = MaterialTheme.colorScheme.secondaryContainer
                        ) {
                            Row(
                                modifier = Modifier
                                    .padding(12.dp)
                                    .fillMaxHeight(),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                val context = LocalContext.current
                                // Model icon ids are checked once per id. getResourceTypeName
                                // throws for an id the app's resources do not contain, and a valid
                                // id of another type, such as a string, is rejected by the type
                                // check. Both cases fall back to the placeholder drawable before
                                // painterResource sees the id.
                                val safeIcon = remember(icon) {
                                    try {
                                        if (context.resources.getResourceTypeName(icon) == "drawable") {
                                            icon
                                        } else {
                                            R.drawable.rounded_do_not_disturb_on_24
                                        }
                                    } catch (_: Exception) {
                                        R.drawable.rounded_do_not_disturb_on_24
                                    }
                                }
                                Icon(
                                    painter = painterResource(safeIcon),
                                    contentDescription = null,
                                    modifier = Modifier.size(24.dp),
                                    tint = MaterialTheme.colorScheme.onSecondaryContainer
                                )
                                Spacer(modifier = Modifier.width(12.dp))
                                Column(
                                    horizontalAlignment = Alignment.Start
                                ) {
                                    // The title is limited to one line with an ellipsis so long
                                    // place or trigger names do not grow the card; the summary
                                    // below allows two lines.
                                    Text(
                                        text = title,
                                        color = MaterialTheme.colorScheme.onSecondaryContainer,
                                        style = MaterialTheme.typography.titleMedium,
                                        fontWeight = FontWeight.SemiBold,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                    // A null summary drops the second line entirely, leaving the
                                    // icon centred against the title alone.
                                    val summary = automationSummary(automation)
                                    if (summary != null) {
                                        Text(
                                            text = summary,
                                            style = MaterialTheme.typography.bodySmall,
                                            color = MaterialTheme.colorScheme.onSecondaryContainer.copy(
                                                alpha = 0.8f
                                            ),
                                            maxLines = 2,
                                            overflow = TextOverflow.Ellipsis
                                        )
                                    }
                                }
                            }
                        }
                    }
                }

                // Stacked Arrows between trigger/state and action/app
                if (automation.type == Automation.Type.TRIGGER || automation.type == Automation.Type.ACTION_SHORTCUT || 
                    automation.type == Automation.Type.ACCESSIBILITY_SHORTCUT || 
                    automation.type == Automation.Type.ACCESSIBILITY_SHORTCUT_1 || 
                    automation.type == Automation.Type.ACCESSIBILITY_SHORTCUT_2 || 
                    automation.type == Automation.Type.ACCESSIBILITY_SHORTCUT_3 || 
                    automation.type == Automation.Type.PIXEL_SEARCHBAR) {

                    // The single arrow is used for types that run one action sequence; its type
                    // list is the same as the right card's branch below, so the two checks must be
                    // changed together.
                    Box(
                        modifier = Modifier
                            .size(24.dp)
                            .clip(androidx.compose.foundation.shape.CircleShape)
                            .padding(horizontal = 3.dp)
                            .background(MaterialTheme.colorScheme.primaryContainer),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.rounded_arrow_forward_24),
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = MaterialTheme.colorScheme.onPrimaryContainer
                        )
                    }
                } else {
                    // STATE and APP automations get two arrows, forward then back, spread with
                    // SpaceAround over the full row height so they line up roughly with the entry
                    // and exit ActionItems on the right.
                    Column(
                        modifier = Modifier.fillMaxHeight(),
                        verticalArrangement = Arrangement.SpaceAround,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Entry Arrow (Forward)
                        Box(
                            modifier = Modifier
                                .size(24.dp)
                                .clip(androidx.compose.foundation.shape.CircleShape)
                                .padding(horizontal = 3.dp)
                                .background(MaterialTheme.colorScheme.primaryContainer),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                painter = painterResource(R.drawable.rounded_arrow_forward_24),
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                tint = MaterialTheme.colorScheme.onPrimaryContainer
                            )
                        }

                        // Exit Arrow (Backward)
                        Box(
                            modifier = Modifier
                                .size(24.dp)
                                .clip(androidx.compose.foundation.shape.CircleShape)
                                .padding(horizontal = 3.dp)
                                .background(MaterialTheme.colorScheme.primaryContainer),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                painter = painterResource(R.drawable.rounded_arrow_back_24),
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                tint = MaterialTheme.colorScheme.onPrimaryContainer
                            )
                        }
                    }
                }

                // Actions: one sequence for triggers and shortcuts, entry/exit for states and apps
                RoundedCardContainer(
                    modifier = Modifier.weight(1f),
                    cornerRadius = 18.dp,
                ) {
                    // For sequence types every action in actionList gets its own ActionItem, so an
                    // empty list leaves the right card empty and a long list makes the whole row
                    // taller.
                    if (automation.type == Automation.Type.TRIGGER || automation.type == Automation.Type.ACTION_SHORTCUT || 
                        automation.type == Automation.Type.ACCESSIBILITY_SHORTCUT || 
                        automation.type == Automation.Type.ACCESSIBILITY_SHORTCUT_1 || 
                        automation.type == Automation.Type.ACCESSIBILITY_SHORTCUT_2 || 
                        automation.type == Automation.Type.ACCESSIBILITY_SHORTCUT_3 || 
                        automation.type == Automation.Type.PIXEL_SEARCHBAR) {
                        // For triggers and shortcuts, show only the main sequence
                        automation.actionList.forEach { action ->
                            ActionItem(action = action)
                        }
                    } else {
                        // For State/App, show entry and exit
                        ActionItem(
                            action = automation.entryActionList.firstOrNull(),
                            moreCount = automation.entryActionList.size - 1
                        )
                        // Entry and exit each show only their first action plus a "more" count of
                        // size minus one. For example, three exit actions show the first and a
                        // count of 2, while an empty list passes a null action and -1, which
                        // ActionItem draws as the placeholder with no count.
                        ActionItem(
                            action = automation.exitActionList.firstOrNull(),
                            moreCount = automation.exitActionList.size - 1
                        )
                    }
                }
            }
        }
    }
}

/**
 * A short, human-readable summary of an automation's condition, shown as a
 * supporting line under the title. Returns null when there is nothing worth
 * showing, so simple automations stay on a single line.
 */
@Composable
private fun automationSummary(automation: Automation): String? {
    // The context is read here for formatTime and the package manager, and the APP branch's
    // remember block captures it.
    val context = LocalContext.current
    // These strings are resolved before the when so that the plain, non-composable formatDays can
    // be handed the every-day text as an argument.
    val everyDay = stringResource(R.string.diy_summary_every_day)
    val allCalendars = stringResource(R.string.diy_summary_all_calendars)
    // Each branch returns either a non-blank string or null, never an empty string, because
    // AutomationItem uses null to hide the second text line. For notification triggers the
    // non-blank app name and the quoted text filter are joined with a middle dot: appName Messages
    // and textContains code give Messages · "code", and two blanks give an empty join that takeIf
    // turns into null.
    return when (automation.type) {
        // Only triggers with user-supplied details produce a summary; blank device names or SSIDs
        // return null rather than an empty line. For example, a schedule at 7:30 on Monday to
        // Friday reads as the localized 7:30 time, a middle dot, then "Mon, Tue, Wed, Thu, Fri" in
        // a locale whose week starts on Monday.
        Automation.Type.TRIGGER -> when (val trigger = automation.trigger) {
            is com.qualario.essentials.domain.diy.Trigger.Schedule ->
                "${formatTime(context, trigger.hour, trigger.minute)} · ${
                    formatDays(
                        everyDay,
                        trigger.days
                    )
                }"

            is com.qualario.essentials.domain.diy.Trigger.BluetoothConnected ->
                trigger.deviceName.takeIf { it.isNotBlank() }

            is com.qualario.essentials.domain.diy.Trigger.BluetoothDisconnected ->
                trigger.deviceName.takeIf { it.isNotBlank() }

            is com.qualario.essentials.domain.diy.Trigger.WifiConnected ->
                trigger.ssid.takeIf { it.isNotBlank() }

            is com.qualario.essentials.domain.diy.Trigger.WifiDisconnected ->
                trigger.ssid.takeIf { it.isNotBlank() }

            is com.qualario.essentials.domain.diy.Trigger.NotificationReceived ->
                listOf(
                    trigger.appName.takeIf { it.isNotBlank() },
                    trigger.textContains.takeIf { it.isNotBlank() }?.let { "\"$it\"" }
                ).filterNotNull().joinToString(" · ").takeIf { it.isNotBlank() }

            else -> null
        }

        // A time period prints start and end with an en dash, then the day list, with no check
        // that the end is after the start: 22:00 to 7:00 on Saturday and Sunday prints both times
        // in the user's format followed by the weekend days. Battery levels print as a plain
        // range, so 0 and 20 give "0% – 20%".
        Automation.Type.STATE -> when (val state = automation.state) {
            is com.qualario.essentials.domain.diy.State.TimePeriod ->
                "${formatTime(context, state.startHour, state.startMinute)} – ${
                    formatTime(
                        context,
                        state.endHour,
                        state.endMinute
                    )
                } · ${formatDays(everyDay, state.days)}"

            is com.qualario.essentials.domain.diy.State.BatteryLevel ->
                "${state.minLevel}% – ${state.maxLevel}%"

            is com.qualario.essentials.domain.diy.State.CalendarEvent -> when {
                // An empty calendarIds set means all calendars; otherwise only the count is shown,
                // so three ids give the count string formatted with 3, not their names.
                state.calendarIds.isEmpty() -> allCalendars
                else -> stringResource(
                    R.string.diy_summary_calendars_count,
                    state.calendarIds.size
                )
            }

            else -> null
        }

        // Package lookups run inside remember keyed on the selected list, so they repeat only when
        // that list changes, not on every recomposition.
        Automation.Type.APP -> remember(automation.selectedApps) {
            val pm = context.packageManager
            val names = automation.selectedApps.map { packageName ->
                try {
                    // loadLabel gives the user-visible app name; getApplicationInfo throws for
                    // packages that are not installed, and the raw package name is shown instead.
                    pm.getApplicationInfo(packageName, 0).loadLabel(pm).toString()
                } catch (_: Exception) {
                    packageName
                }
            }
            // Names are joined with commas in selection order; an empty selection joins to an
            // empty string and becomes null, leaving only the title with its (0) count.
            names.joinToString(", ").takeIf { it.isNotBlank() }
        }

        // Clickable shortcut types - no additional summary to show
        Automation.Type.ACTION_SHORTCUT,
        Automation.Type.ACCESSIBILITY_SHORTCUT,
        Automation.Type.ACCESSIBILITY_SHORTCUT_1,
        Automation.Type.ACCESSIBILITY_SHORTCUT_2,
        Automation.Type.ACCESSIBILITY_SHORTCUT_3,
        Automation.Type.PIXEL_SEARCHBAR -> null
    }
}

/**
 * The preview renders one card per summary branch with the default no-op callbacks, so the menu
 * opens but its items do nothing.
 */
@Preview
@Composable
private fun AutomationItemSummariesPreview() {
    // One shared action list keeps every sequence-type sample's right card identical, so only the
    // left panels differ.
    val actions = listOf(com.qualario.essentials.domain.diy.Action.ToggleFlashlight)
    // Days are java.util.Calendar constants, the same numbering formatDays orders and looks up in
    // shortWeekdays.
    val weekdays = setOf(
        java.util.Calendar.MONDAY,
        java.util.Calendar.TUESDAY,
        java.util.Calendar.WEDNESDAY,
        java.util.Calendar.THURSDAY,
        java.util.Calendar.FRIDAY
    )
    // The samples set named and unnamed cases side by side, such as a schedule with default days,
    // a Bluetooth trigger with a blank device name and a trigger with no details, to show where
    // the summary line appears and where it is dropped.
    val samples = listOf(
        Automation(
            id = "1",
            type = Automation.Type.TRIGGER,
            trigger = com.qualario.essentials.domain.diy.Trigger.Schedule(7, 30, weekdays),
            actionList = actions
        ),
        // Default days: summarised as every day.
        Automation(
            id = "2",
            type = Automation.Type.TRIGGER,
            trigger = com.qualario.essentials.domain.diy.Trigger.Schedule(22, 0),
            actionList = actions
        ),
        Automation(
            id = "3",
            type = Automation.Type.TRIGGER,
            trigger = com.qualario.essentials.domain.diy.Trigger.BluetoothConnected(
                "00:11:22:33:44:55",
                "Pixel Buds Pro"
            ),
            actionList = actions
        ),
        // No device name: title only.
        Automation(
            id = "4",
            type = Automation.Type.TRIGGER,
            trigger = com.qualario.essentials.domain.diy.Trigger.BluetoothDisconnected(
                "AA:BB:CC:DD:EE:FF",
                ""
            ),
            actionList = actions
        ),
        // Notification trigger: captured app name plus the text filter.
        Automation(
            id = "13",
            type = Automation.Type.TRIGGER,
            trigger = com.qualario.essentials.domain.diy.Trigger.NotificationReceived(
                packageName = "com.example.chat",
                appName = "Messages",
                textContains = "code"
            ),
            actionList = actions
        ),
        Automation(
            id = "5",
            type = Automation.Type.TRIGGER,
            trigger = com.qualario.essentials.domain.diy.Trigger.WifiConnected("Home Wi-Fi"),
            actionList = actions
        ),
        Automation(
            id = "6",
            type = Automation.Type.TRIGGER,
            trigger = com.qualario.essentials.domain.diy.Trigger.WifiDisconnected("Office"),
            actionList = actions
        ),
        Automation(
            id = "7",
            type = Automation.Type.STATE,
            state = com.qualario.essentials.domain.diy.State.TimePeriod(
                startHour = 22,
                startMinute = 0,
                endHour = 7,
                endMinute = 0,
                days = setOf(java.util.Calendar.SATURDAY, java.util.Calendar.SUNDAY)
            ),
            entryActionList = listOf(com.qualario.essentials.domain.diy.Action.TurnOnLowPower),
            exitActionList = listOf(com.qualario.essentials.domain.diy.Action.TurnOffLowPower)
        ),
        Automation(
            id = "8",
            type = Automation.Type.STATE,
            state = com.qualario.essentials.domain.diy.State.BatteryLevel(0, 20),
            entryActionList = listOf(com.qualario.essentials.domain.diy.Action.TurnOnLowPower),
            exitActionList = listOf(com.qualario.essentials.domain.diy.Action.TurnOffLowPower)
        ),
        // All-calendars CalendarEvent state: allCalendars, not a count.
        Automation(
            id = "9",
            type = Automation.Type.STATE,
            state = com.qualario.essentials.domain.diy.State.CalendarEvent(),
            entryActionList = listOf(com.qualario.essentials.domain.diy.Action.ToggleDoNotDisturb),
            exitActionList = listOf(com.qualario.essentials.domain.diy.Action.ToggleDoNotDisturb)
        ),
        // Specific-calendars CalendarEvent state: count = calendarIds.size.
        Automation(
            id = "10",
            type = Automation.Type.STATE,
            state = com.qualario.essentials.domain.diy.State.CalendarEvent(calendarIds = setOf(1L, 2L, 3L)),
            entryActionList = listOf(com.qualario.essentials.domain.diy.Action.ToggleDoNotDisturb),
            exitActionList = listOf(com.qualario.essentials.domain.diy.Action.ToggleDoNotDisturb)
        ),
        // Installed packages resolve to their app label in the summary.
        Automation(
            id = "11",
            type = Automation.Type.APP,
            selectedApps = listOf(
                "com.google.android.apps.maps",
                "com.spotify.music"
            ),
            entryActionList = listOf(com.qualario.essentials.domain.diy.Action.TurnOnLowPower),
            exitActionList = listOf(com.qualario.essentials.domain.diy.Action.TurnOffLowPower)
        ),
        // No config: title only.
        Automation(
            id = "12",
            type = Automation.Type.TRIGGER,
            trigger = com.qualario.essentials.domain.diy.Trigger.ChargerConnected,
            actionList = actions
        )
    )
    // Each sample goes through AutomationItem with default arguments, so selection mode is off and
    // every card uses the normal tap and long-press behaviour.
    EssentialsTheme(dynamicColor = false) {
        Column(
            modifier = Modifier.padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            samples.forEach { AutomationItem(automation = it) }
        }
    }
}

/**
 * Builds a Calendar at the current date with only the hour and minute replaced, then formats it
 * with the platform time format for this context, which follows the user's 12 or 24 hour setting;
 * for example, hour 22 and minute 0 give 22:00 or 10:00 PM.
 */
private fun formatTime(context: android.content.Context, hour: Int, minute: Int): String {
    val calendar = java.util.Calendar.getInstance().apply {
        set(java.util.Calendar.HOUR_OF_DAY, hour)
        set(java.util.Calendar.MINUTE, minute)
    }
    return android.text.format.DateFormat.getTimeFormat(context).format(calendar.time)
}

/** Short names (Mon, Tue, ...) in the user's locale, ordered from the first day of the week. */
private fun formatDays(everyDay: String, days: Set<Int>): String {
    // Empty and full sets both read as every day, so an empty day set is never shown as no days.
    if (days.isEmpty() || days.size == 7) return everyDay
    // Calendar.getInstance uses the default locale, so the week start varies, for example SUNDAY
    // (1) in some locales and MONDAY (2) in others.
    val firstDayOfWeek = java.util.Calendar.getInstance().firstDayOfWeek
    val shortNames = java.text.DateFormatSymbols.getInstance().shortWeekdays
    // Rotates the Calendar day numbers 1..7 to start at firstDayOfWeek. With Monday (2), index 0
    // gives ((2-1+0)%7)+1 = 2, index 5 gives 7 (Saturday) and index 6 wraps to 1 (Sunday), so the
    // order runs Monday to Sunday.
    val ordered = (0 until 7).map { ((firstDayOfWeek - 1 + it) % 7) + 1 }
    // Filtering the ordered list keeps days in week order regardless of the set's iteration order
    // and drops any value outside 1..7. shortWeekdays is indexed by those same constants, so
    // Saturday and Sunday print as Sat, Sun with a Monday start and as Sun, Sat with a Sunday
    // start.
    return ordered.filter { it in days }.joinToString(", ") { shortNames[it] }
}

/**
 * Draws one action row: icon, title and, for open-app actions, the resolved app name, plus an
 * optional "more" count. A null action is allowed and renders the placeholder icon with the
 * haptic_none title, which is how an empty entry or exit list appears.
 */
@Composable
fun ActionItem(
    action: Action?,
    modifier: Modifier = Modifier,
    moreCount: Int = 0
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(4.dp),
        color = MaterialTheme.colorScheme.surfaceContainerHigh
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            val context = LocalContext.current
            // A null action falls back to the same placeholder drawable that the id check below
            // uses.
            val icon =
                action?.icon ?: R.drawable.rounded_do_not_disturb_on_24
            // The id is checked once per value: an id missing from the app's resources throws, and
            // one of the wrong resource type is rejected, so both end in the placeholder before
            // painterResource receives it.
            val safeIcon = remember(icon) {
                try {
                    // Verify resource exists and is a drawable
                    if (context.resources.getResourceTypeName(icon) == "drawable") {
                        icon
                    } else {
                        R.drawable.rounded_do_not_disturb_on_24
                    }
                } catch (_: Exception) {
                    R.drawable.rounded_do_not_disturb_on_24
                }
            }
            Icon(
                painter = painterResource(safeIcon),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = MaterialTheme.colorScheme.onSurface
            )
            Spacer(modifier = Modifier.width(12.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The title also falls back on a null action, to R.string.haptic_none.
                Text(
                    text = stringResource(action?.title ?: com.qualario.essentials.R.string.haptic_none),
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )

                // Only OpenApp actions with a non-blank package get the second line; other action
                // types stay a single line.
                if (action is Action.OpenApp && action.packageName.isNotBlank()) {
                    val packageName = action.packageName
                    // The label lookup is remembered per package name, and an uninstalled package
                    // shows its package name instead of failing.
                    val appName = remember(packageName) {
                        try {
                            val pm = context.packageManager
                            pm.getApplicationInfo(packageName, 0).loadLabel(pm).toString()
                        } catch (_: Exception) {
                            packageName
                        }
                    }
                    Text(
                        text = appName,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }

            // A moreCount of zero or below shows nothing, which covers both a single action (count
            // 0) and an empty list (count -1) passed by AutomationItem.
            if (moreCount > 0) {
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = stringResource(R.string.diy_more_actions, moreCount),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
