/*
 * Builds the screenshot-cleanup settings screen in Compose, reading and writing every value
 * through MainViewModel. Two toggles, one for cleanup after sharing and one for age-based auto
 * clean, each reveal a segmented picker for their delay or age once they are on. A stats card
 * below shows how many screenshots were cleaned and how many bytes that freed. Turning either
 * toggle on first checks permissions: if any are missing, their keys go into local state that
 * opens a PermissionsBottomSheet instead of enabling the option. highlightSetting is matched
 * against fixed keys to highlight one row.
 */
package com.qualario.essentials.ui.features.security

import android.content.Context
import android.text.format.Formatter
import android.view.View
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.ui.core.cards.IconToggleItem
import com.qualario.essentials.ui.core.containers.RoundedCardContainer
import com.qualario.essentials.ui.core.pickers.SegmentedPicker
import com.qualario.essentials.ui.core.sheets.PermissionsBottomSheet
import com.qualario.essentials.ui.modifiers.highlight
import com.qualario.essentials.utils.DeviceUtils
import com.qualario.essentials.utils.HapticUtil
import com.qualario.essentials.utils.PermissionUIHelper
import com.qualario.essentials.viewmodels.MainViewModel

/**
 * Delay choices in minutes: immediately, one hour and one day. The label lambda below names only 0
 * and 60, so 1440 and any other value get the one-day label.
 */
private val SHARE_DELAY_MINUTES = listOf(0, 60, 1440)
/**
 * Auto-clean ages in days. Their labels come from a plural resource, so the 1 entry gets its
 * singular wording.
 */
private val AUTO_CLEAN_DAYS = listOf(1, 7, 30)

@Composable
fun ScreenshotsSettingsUI(
    viewModel: MainViewModel,
    modifier: Modifier = Modifier,
    highlightSetting: String? = null
) {
    val context = LocalContext.current
    val view = LocalView.current
    // Read on each composition. When this is false, the whole after-sharing section and its picker
    // are left out of the screen, and only auto clean and stats remain.
    val showAfterSharing = DeviceUtils.isGoogleDevice() || viewModel.isEnableUnsupportedFeatures.value

    // A null value means no sheet is shown. A non-null value holds the permission keys to request
    // and keeps the sheet open.
    var requestingPermissionsFor by remember { mutableStateOf<List<String>?>(null) }

    // Dismissing the sheet clears the list and calls check(context), which refreshes the
    // permission flags read by missingPermissions. The option itself stays off, so the user must
    // tap the toggle again once permissions are granted.
    requestingPermissionsFor?.let { missing ->
        PermissionsBottomSheet(
            onDismissRequest = {
                requestingPermissionsFor = null
                viewModel.check(context)
            },
            featureTitle = stringResource(R.string.feat_screenshots_title),
            permissions = PermissionUIHelper.getPermissionItemsFromKeys(
                missing, context, viewModel
            )
        )
    }

    // Permission keys still needed before a cleanup option can be enabled
    fun missingPermissions(needsNotifications: Boolean): List<String> = buildList {
        // Accessibility and storage are required by both options. Notification permission is added
        // only when the caller asks for it, which only the auto-clean toggle does.
        if (!viewModel.isAccessibilityEnabled.value) add("ACCESSIBILITY")
        if (!viewModel.isStoragePermissionGranted.value) add("STORAGE")
        if (needsNotifications && !viewModel.isPostNotificationsEnabled.value) {
            add("POST_NOTIFICATIONS")
        }
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Everything up to the auto-clean title belongs to this branch, so the share-cleanup
        // toggle and its delay picker appear together or not at all.
        if (showAfterSharing) {
            SectionTitle(R.string.screenshots_section_after_sharing)

            RoundedCardContainer(
                spacing = 2.dp,
                cornerRadius = 24.dp
            ) {
                val title = stringResource(R.string.feat_screenshot_share_cleanup_title)
                val desc = stringResource(R.string.feat_screenshot_share_cleanup_desc)
                IconToggleItem(
                    iconRes = R.drawable.rounded_share_24,
                    title = title,
                    description = desc,
                    isChecked = viewModel.isScreenshotShareCleanupEnabled.value,
                    onCheckedChange = {
                        HapticUtil.performVirtualKeyHaptic(view)
                        val missing = missingPermissions(needsNotifications = false)
                        if (it && missing.isNotEmpty()) {
                            // Only switching on is gated. Switching off always goes straight to
                            // the view model, so missing permissions never block disabling. For
                            // example, enabling with storage denied sets the list to ["STORAGE"]
                            // and leaves the setting off.
                            requestingPermissionsFor = missing
                        } else {
                            viewModel.setScreenshotShareCleanupEnabled(it)
                        }
                    },
                    modifier = Modifier.highlight(highlightSetting == "screenshot_share_cleanup_enabled")
                )

                // The delay picker is shown only while the view-model flag is true. Because of
                // this, it appears only after setScreenshotShareCleanupEnabled(true) has actually
                // run, not while the permission sheet is open.
                AnimatedVisibility(
                    visible = viewModel.isScreenshotShareCleanupEnabled.value,
                    enter = fadeIn() + expandVertically(),
                    exit = fadeOut() + shrinkVertically()
                ) {
                    PickerRow(
                        title = R.string.screenshot_share_cleanup_delay_title,
                        highlighted = highlightSetting == "screenshot_share_cleanup_delay"
                    ) {
                        // The selected segment is the value stored in the view model. Choosing a
                        // segment writes the new minute count back immediately, with a haptic
                        // tick.
                        SegmentedPicker(
                            options = SHARE_DELAY_MINUTES,
                            selectedOption = viewModel.screenshotShareCleanupDelayMinutes.intValue,
                            onOptionSelected = {
                                HapticUtil.performVirtualKeyHaptic(view)
                                viewModel.setScreenshotShareCleanupDelayMinutes(it)
                            },
                            label = { minutes ->
                                when (minutes) {
                                    // Labels are chosen by exact value. With the current list, 0
                                    // maps to immediately, 60 to one hour, and 1440 falls through
                                    // to the else branch.
                                    0 -> context.getString(R.string.screenshot_delay_immediately)
                                    60 -> context.getString(R.string.screenshot_delay_1_hour)
                                    else -> context.getString(R.string.screenshot_delay_1_day)
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            titleRes = R.string.screenshot_share_cleanup_delay_title
                        )
                    }
                }
            }
        }

        SectionTitle(R.string.screenshots_section_auto_clean)

        RoundedCardContainer(
            spacing = 2.dp,
            cornerRadius = 24.dp
        ) {
            val title = stringResource(R.string.screenshot_auto_clean_title)
            val note = stringResource(R.string.screenshot_auto_clean_note)
            IconToggleItem(
                iconRes = R.drawable.rounded_timer_24,
                title = title,
                description = note,
                isChecked = viewModel.isScreenshotAutoCleanEnabled.value,
                onCheckedChange = {
                    HapticUtil.performVirtualKeyHaptic(view)
                    val missing = missingPermissions(needsNotifications = true)
                    if (it && missing.isNotEmpty()) {
                        // This works like the share toggle, except that the permission check also
                        // needs POST_NOTIFICATIONS, so a device without notification permission
                        // gets that key added to the sheet.
                        requestingPermissionsFor = missing
                    } else {
                        viewModel.setScreenshotAutoCleanEnabled(it)
                    }
                },
                modifier = Modifier.highlight(highlightSetting == "screenshot_auto_clean_enabled")
            )

            AnimatedVisibility(
                visible = viewModel.isScreenshotAutoCleanEnabled.value,
                enter = fadeIn() + expandVertically(),
                exit = fadeOut() + shrinkVertically()
            ) {
                PickerRow(
                    title = R.string.screenshot_auto_clean_days_title,
                    highlighted = highlightSetting == "screenshot_auto_clean_days"
                ) {
                    // getQuantityString receives days both as the plural quantity and as the
                    // format argument. So 7 selects the plural form for seven and fills the number
                    // 7 into that form.
                    SegmentedPicker(
                        options = AUTO_CLEAN_DAYS,
                        selectedOption = viewModel.screenshotAutoCleanDays.intValue,
                        onOptionSelected = {
                            HapticUtil.performVirtualKeyHaptic(view)
                            viewModel.setScreenshotAutoCleanDays(it)
                        },
                        label = { days ->
                            context.resources.getQuantityString(
                                R.plurals.screenshot_days, days, days
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                        titleRes = R.string.screenshot_auto_clean_days_title
                    )
                }
            }
        }

        SectionTitle(R.string.screenshots_section_stats)

        RoundedCardContainer(
            spacing = 2.dp,
            cornerRadius = 24.dp
        ) {
            // With showToggle set to false, these rows are read-only. The cleaned count is shown
            // as the raw integer from the view model.
            IconToggleItem(
                iconRes = R.drawable.rounded_delete_24,
                title = stringResource(R.string.screenshots_cleaned_count_title),
                description = viewModel.screenshotsCleanedCount.intValue.toString(),
                showToggle = false
            )
            // formatShortFileSize turns the running byte total into a short, locale-aware size
            // string, such as a megabyte figure for a total of around 1,500,000 bytes.
            IconToggleItem(
                iconRes = R.drawable.rounded_save_24,
                title = stringResource(R.string.screenshots_storage_saved_title),
                description = Formatter.formatShortFileSize(
                    context,
                    viewModel.screenshotsCleanedBytes.longValue
                ),
                showToggle = false
            )
        }
    }
}

/**
 * Section header text. Its 16dp start padding lines it up with the rows inside the cards below it.
 */
@Composable
private fun SectionTitle(title: Int) {
    Text(
        text = stringResource(title),
        style = MaterialTheme.typography.titleMedium,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 8.dp)
    )
}

/**
 * Wraps a picker under a title as its own surfaceBright block inside the card. The background is
 * applied before the padding, so it covers the 12dp top gap, while highlight comes after the
 * padding and applies to the inner area only.
 */
@Composable
private fun PickerRow(
    title: Int,
    highlighted: Boolean,
    content: @Composable () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                MaterialTheme.colorScheme.surfaceBright,
                MaterialTheme.shapes.extraSmall
            )
            .padding(top = 12.dp)
            .highlight(highlighted),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(title),
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.padding(horizontal = 16.dp)
        )
        // The picker is drawn straight below the title. This row adds no horizontal padding of its
        // own, so the picker sets its own insets.
        content()
    }
}
