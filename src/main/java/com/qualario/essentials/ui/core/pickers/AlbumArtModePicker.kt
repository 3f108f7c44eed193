/*
 * Draws a two-option connected toggle row inside a rounded card for picking an album art mode, and
 * reports the chosen key through onModeSelected. The caller owns the selection: the picker only
 * checks the button whose key equals selectedMode and keeps no state of its own.
 */
package com.qualario.essentials.ui.core.pickers

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonGroupDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ToggleButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.ui.core.containers.RoundedCardContainer
import com.qualario.essentials.utils.HapticUtil

@Composable
fun AlbumArtModePicker(
    selectedMode: String,
    onModeSelected: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Options, icons and labels are parallel lists matched by index, so a new mode needs an entry
    // at the same position in all three.
    val options = listOf("default", "fill")
    val icons = listOf(R.drawable.rounded_award_star_24, R.drawable.rounded_fullscreen_portrait_24)
    val labels = listOf("Default", "Fill")
    val view = LocalView.current

    RoundedCardContainer(
        modifier = modifier
    ) {
        Row(
            Modifier
                .background(
                    MaterialTheme.colorScheme.surfaceBright,
                    RoundedCornerShape(MaterialTheme.shapes.extraSmall.bottomEnd)
                )
                .padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(ButtonGroupDefaults.ConnectedSpaceBetween),
            verticalAlignment = Alignment.Top
        ) {
            // Each option gets an equal weight, so the buttons split the row width evenly.
            val modifiers = options.map { Modifier.weight(1f) }
            // Tapping any button, even one that is already checked, plays a haptic and reports its
            // key. If selectedMode matches no key, no button is shown as checked.
            options.forEachIndexed { index, key ->
                ToggleButton(
                    checked = selectedMode == key,
                    onCheckedChange = {
                        HapticUtil.performVirtualKeyHaptic(view)
                        onModeSelected(key)
                    },
                    modifier = modifiers[index].semantics { role = Role.RadioButton },
                    shapes = when (index) {
                        // The shape depends on position: index 0 gets leading corners and
                        // lastIndex gets trailing corners. With only two options, the middle shape
                        // is never used.
                        0 -> ButtonGroupDefaults.connectedLeadingButtonShapes()
                        options.lastIndex -> ButtonGroupDefaults.connectedTrailingButtonShapes()
                        else -> ButtonGroupDefaults.connectedMiddleButtonShapes()
                    }
                ) {
                    // The button shows only an icon, so the label serves as its content
                    // description.
                    Icon(
                        painter = painterResource(icons[index]),
                        contentDescription = labels[index],
                        modifier = Modifier.size(24.dp)
                    )
                }
            }
        }
    }
}
