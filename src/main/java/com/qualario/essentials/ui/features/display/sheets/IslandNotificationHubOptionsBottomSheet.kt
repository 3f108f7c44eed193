/*
 * Builds the options sheet for the island notification hub, reading every setting from
 * MainViewModel and writing changes back through its setter methods. The sheet has a title and two
 * rounded card groups: the first holds the order picker, three toggles and the icon count slider,
 * and the second holds the overflow style picker under its own heading. Each control shows the
 * view model's current value on each composition. The toggles and the slider trigger haptic
 * feedback before calling their setter, while the two pickers call their setters directly.
 */
package com.qualario.essentials.ui.features.display.sheets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.island.model.QueueOverflow
import com.qualario.essentials.ui.components.sliders.ConfigSliderItem
import com.qualario.essentials.ui.core.cards.IconToggleItem
import com.qualario.essentials.ui.core.containers.RoundedCardContainer
import com.qualario.essentials.ui.core.pickers.SegmentedPicker
import com.qualario.essentials.ui.core.sheets.EssentialsBottomSheet
import com.qualario.essentials.utils.HapticUtil
import com.qualario.essentials.viewmodels.MainViewModel

/**
 * Options bottom sheet for the notification hub.
 */
@Composable
fun IslandNotificationHubOptionsBottomSheet(
    viewModel: MainViewModel,
    onDismissRequest: () -> Unit
) {
    // The view is read here, in composable scope, because the change callbacks below are plain
    // lambdas that run outside composition and cannot read CompositionLocals, yet the haptic
    // helpers need a View.
    val view = LocalView.current

    // Closing the sheet is left entirely to the caller through onDismissRequest; no control in the
    // sheet dismisses it by itself.
    EssentialsBottomSheet(onDismissRequest = onDismissRequest) {
        // The spacedBy gap puts 16dp between the title, the two card groups and the overflow
        // heading, so none of those children needs its own vertical margin.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text(
                stringResource(R.string.island_notif_hub_title),
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.padding(start = 8.dp, bottom = 4.dp)
            )

            RoundedCardContainer(spacing = 2.dp, cornerRadius = 24.dp) {
                // Order picker — three segments (Dynamic / Priority / Recent).
                val dynamic = stringResource(R.string.island_notif_hub_order_dynamic)
                // The segment labels are resolved here in composable scope and captured, so the
                // label lambda only does a plain lookup by key.
                val priority = stringResource(R.string.island_notif_hub_order_priority)
                val recent = stringResource(R.string.island_notif_hub_order_recent)
                // The stored values are the plain keys "dynamic", "priority" and "recent". The
                // label lambda maps any key other than "priority" or "recent" to the dynamic text.
                SegmentedPicker(
                    titleRes = R.string.island_notif_hub_order_title,
                    options = listOf("dynamic", "priority", "recent"),
                    selectedOption = viewModel.islandNotifHubOrder.value,
                    onOptionSelected = { viewModel.setIslandNotifHubOrder(it) },
                    label = { value ->
                        when (value) {
                            "priority" -> priority
                            "recent" -> recent
                            else -> dynamic
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                )

                // Include silent notifications.
                IconToggleItem(
                    iconRes = R.drawable.rounded_notifications_off_24,
                    title = stringResource(R.string.island_notif_hub_include_silent),
                    isChecked = viewModel.isIslandNotifHubIncludeSilent.value,
                    onCheckedChange = {
                        HapticUtil.performVirtualKeyHaptic(view)
                        viewModel.setIslandNotifHubIncludeSilent(it)
                    }
                )

                // Group icons by app.
                IconToggleItem(
                    iconRes = R.drawable.rounded_apps_24,
                    title = stringResource(R.string.island_notif_hub_group_apps),
                    isChecked = viewModel.isIslandNotifHubGroupByApps.value,
                    onCheckedChange = {
                        HapticUtil.performVirtualKeyHaptic(view)
                        viewModel.setIslandNotifHubGroupByApps(it)
                    }
                )

                // Prefer chat pictures for conversation notifications.
                IconToggleItem(
                    iconRes = R.drawable.rounded_person_24,
                    title = stringResource(R.string.island_notif_hub_chat_pictures),
                    isChecked = viewModel.isIslandNotifHubPreferChatPictures.value,
                    onCheckedChange = {
                        HapticUtil.performVirtualKeyHaptic(view)
                        viewModel.setIslandNotifHubPreferChatPictures(it)
                    }
                )

                // Icon count slider (0 = Auto).
                val autoLabel = stringResource(R.string.island_notif_hub_icons_auto)
                // The stored Int is widened to Float for the slider, and slider values are cut
                // back with toInt before saving, over the range 0 to 8 in steps of 1. A value of 0
                // shows the auto label, while for example 3f shows "3". Haptic feedback fires on
                // every value change, not only on release.
                ConfigSliderItem(
                    title = stringResource(R.string.island_hide_icon_notifications),
                    value = viewModel.islandNotifHubIcons.intValue.toFloat(),
                    onValueChange = {
                        HapticUtil.performUIHaptic(view)
                        viewModel.setIslandNotifHubIcons(it.toInt())
                    },
                    valueRange = 0f..8f,
                    increment = 1f,
                    valueDisplay = { v ->
                        if (v.toInt() == 0) autoLabel else v.toInt().toString()
                    },
                    iconRes = R.drawable.rounded_notifications_unread_24
                )
            }

            // This heading sits outside both cards, giving the overflow picker its own labelled
            // section.
            Text(
                stringResource(R.string.island_notif_hub_overflow_title),
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.padding(start = 8.dp)
            )

            RoundedCardContainer(spacing = 2.dp, cornerRadius = 24.dp) {
                // Overflow style picker.
                val overflowNumber = stringResource(R.string.island_notif_hub_overflow_number)
                val overflowDot    = stringResource(R.string.island_notif_hub_overflow_dot)
                val overflowNone   = stringResource(R.string.island_notif_hub_overflow_none)
                // The options come from QueueOverflow.entries in declaration order, so every enum
                // entry automatically becomes a segment here.
                SegmentedPicker(
                    titleRes = R.string.island_notif_hub_overflow_title,
                    options = QueueOverflow.entries.toList(),
                    selectedOption = viewModel.islandNotifHubOverflow.value,
                    onOptionSelected = { viewModel.setIslandNotifHubOverflow(it) },
                    label = { o ->
                        when (o) {
                            // Only Dot and None have their own text; every other entry, including
                            // any entry added to the enum later, falls through to the number
                            // label.
                            QueueOverflow.Dot -> overflowDot
                            QueueOverflow.None -> overflowNone
                            else -> overflowNumber
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    }
}
