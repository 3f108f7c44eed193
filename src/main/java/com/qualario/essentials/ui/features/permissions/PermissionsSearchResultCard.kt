/*
 * Renders the permissions group of a search result: a header row whose chip opens the settings
 * screen, a rounded container of permission rows, and an expand toggle when the list is long. The
 * only local state is isExpanded. It decides whether every permission or just the first five is
 * shown, and the container animates its height when that changes. Each row takes its title, icon,
 * granted flag and action from a PermissionItem, and the row click and its button both run that
 * same action.
 */
package com.qualario.essentials.ui.features.permissions

import android.content.Intent
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.ui.components.buttons.ListExpandToggleButton
import com.qualario.essentials.ui.core.cards.FeatureCard
import com.qualario.essentials.ui.core.containers.RoundedCardContainer
import com.qualario.essentials.ui.core.sheets.PermissionItem
import com.qualario.essentials.utils.HapticUtil
import com.qualario.essentials.viewmodels.MainViewModel

@Composable
fun PermissionsSearchResultCard(
    permissions: List<PermissionItem>,
    viewModel: MainViewModel,
    modifier: Modifier = Modifier
) {
    // An empty list emits nothing at all, not even the header, so callers can pass any search
    // result without checking it first.
    if (permissions.isEmpty()) return

    val context = LocalContext.current
    val view = LocalView.current
    // Held with remember, so the flag survives recomposition but goes back to collapsed when the
    // card leaves the composition.
    var isExpanded by remember { mutableStateOf(false) }

    // With 8 permissions and the card collapsed, take(5) shows 5 rows; expanded shows all 8. With
    // 5 or fewer, every row shows whatever the flag is, which matches the toggle only appearing
    // above 5 further down.
    val visiblePermissions = if (isExpanded || permissions.size <= 5) {
        permissions
    } else {
        permissions.take(5)
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = androidx.compose.ui.res.stringResource(R.string.settings_section_permissions),
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // The chip plays a UI haptic first, then starts SettingsActivity with the boolean
            // extra "expand_permissions" set to true. The key string is the only link to that
            // activity, so renaming it here alone changes what the activity receives.
            AssistChip(
                onClick = {
                    HapticUtil.performUIHaptic(view)
                    context.startActivity(Intent(context, com.qualario.essentials.SettingsActivity::class.java).apply {
                        putExtra("expand_permissions", true)
                    })
                },
                label = { Text(text = androidx.compose.ui.res.stringResource(R.string.home_manage_permissions)) },
                trailingIcon = {
                    Icon(
                        painter = androidx.compose.ui.res.painterResource(id = R.drawable.rounded_keyboard_arrow_right_24),
                        contentDescription = null
                    )
                },
                colors = AssistChipDefaults.assistChipColors(
                    containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                    labelColor = MaterialTheme.colorScheme.onSurface,
                    trailingIconContentColor = MaterialTheme.colorScheme.onSurfaceVariant
                ),
                border = AssistChipDefaults.assistChipBorder(
                    enabled = true
                )
            )
        }

        RoundedCardContainer(
            modifier = Modifier.fillMaxWidth()
        ) {
            // animateContentSize with a 300 ms tween smooths the height change when the toggle
            // adds or removes rows below the first five.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .animateContentSize(animationSpec = tween(300)),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The title may be a string resource id (Int) or a literal String; any other type
                // yields an empty title rather than failing. The row's onClick uses a safe call,
                // so an item with a null action does nothing when tapped.
                visiblePermissions.forEach { permission ->
                    FeatureCard(
                        title = when (val title = permission.title) {
                            is Int -> androidx.compose.ui.res.stringResource(id = title)
                            is String -> title
                            else -> ""
                        },
                        iconRes = permission.iconRes,
                        iconTintGranted = true,
                        modifier = Modifier.padding(horizontal = 0.dp, vertical = 0.dp),
                        iconTintEnabled = false,
                        onIconClick = {},
                        onClick = { permission.action?.invoke() },
                        enabled = false,
                        actionContent = {
                            if (permission.isGranted) {
                                // Granted permissions get an outlined "open settings" button,
                                // while ungranted ones get a filled "enable" button. Both play the
                                // virtual-key haptic and then invoke the same optional action, so
                                // only the styling and label tell the two states apart.
                                OutlinedButton(
                                    onClick = { 
                                        HapticUtil.performVirtualKeyHaptic(view)
                                        permission.action?.invoke() 
                                    },
                                    contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 16.dp, vertical = 8.dp)
                                ) {
                                    Text(androidx.compose.ui.res.stringResource(R.string.action_open_settings))
                                }
                            } else {
                                Button(
                                    onClick = { 
                                        HapticUtil.performVirtualKeyHaptic(view)
                                        permission.action?.invoke() 
                                    },
                                    contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 16.dp, vertical = 8.dp)
                                ) {
                                    Text(androidx.compose.ui.res.stringResource(R.string.guide_enable))
                                }
                            }
                        }
                    )
                }
            }
        }

        // The size > 5 test must stay in step with the threshold used for visiblePermissions;
        // otherwise the toggle would show with nothing to reveal, or hide rows with no way to
        // expand them. Tapping it flips isExpanded, which recomposes the card and recomputes the
        // visible rows.
        if (permissions.size > 5) {
            ListExpandToggleButton(
                isExpanded = isExpanded,
                onClick = { isExpanded = !isExpanded },
                modifier = Modifier
                    .padding(horizontal = 0.dp)
                    .padding(top = 4.dp, bottom = 4.dp),
                collapsedTextRes = R.string.action_show_more,
                expandedTextRes = R.string.action_show_less,
                expandedText = androidx.compose.ui.res.stringResource(R.string.action_show_less),
                collapsedText = androidx.compose.ui.res.stringResource(R.string.action_show_more)
            )
        }
    }
}
