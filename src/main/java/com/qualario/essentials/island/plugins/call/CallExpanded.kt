/*
 * Builds the expanded call page: a contact-photo backdrop behind a column whose top group holds
 * the header and number and whose bottom group holds the call buttons. Each button's on/off state
 * lives in a snapshot list in the same order as the buttons. A click runs the button's own
 * handler, and a non-null result becomes that button's new state. That state then picks the
 * Neutral highlight and the icon that CallButton draws.
 */
package com.qualario.essentials.island.plugins.call

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.qualario.essentials.R
import com.qualario.essentials.island.model.IslandExpandedScope
import com.qualario.essentials.island.ui.IslandTextStyles
import com.qualario.essentials.island.ui.components.ArtworkBackdrop
import com.qualario.essentials.island.ui.components.CameraRow
import com.qualario.essentials.island.ui.components.ConnectedButtonRow
import com.qualario.essentials.island.ui.components.ConnectedItem
import com.qualario.essentials.island.ui.components.IslandBitmap
import com.qualario.essentials.island.ui.components.IslandIcon
import com.qualario.essentials.island.ui.components.MarqueeText
import com.qualario.essentials.island.ui.components.RollingText

// The expanded call page: the contact photo as backdrop, a camera row with photo, caller name and
// status, an optional number line, and a row of call action buttons near the bottom.
@Composable
fun CallExpanded(
    caller: String,
    number: String?,
    photo: Bitmap?,
    ringing: Boolean,
    status: String,
    buttons: List<CallButtonSpec>,
    scope: IslandExpandedScope,
) {
    val spec = scope.spec
    // Horizontal gutter for the number and buttons = expandedPadding + part of the backdrop's corner
    // radius so the content clears that arc.
    val contentPadding = spec.expandedPadding + spec.expandedCorner * 0.35f
    // Each toggleable button's on/off state, reset when the set of button keys changes.
    val on = remember(buttons.map { it.key }) {
        // The list starts from each button's initialOn. A change to initialOn alone, with the same
        // keys, keeps the current states. Adding, removing or reordering keys rebuilds the list
        // from the new initialOn values.
        mutableStateListOf(*buttons.map { it.initialOn }.toTypedArray())
    }
    // The bitmap is converted once per photo instance, not on every recomposition. A null photo
    // gives a null backdrop image.
    val art = remember(photo) { photo?.asImageBitmap() }
    // matchParentSize sizes the backdrop to the box after the column is measured, so the backdrop
    // never makes the page larger than its content.
    Box(propagateMinConstraints = true) {
        scope.ArtworkBackdrop(image = art, modifier = Modifier.matchParentSize())
        // SpaceBetween pins the header group to the top and the button group to the bottom when
        // the column is given more height than they need.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(spec.expandedOutset),
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            Column {
                Spacer(Modifier.height(spec.expandedTopPadding))
                scope.CameraRow(
                    horizontalPadding = spec.cameraGap + spec.expandedCorner * 0.35f, // widened by part of the corner radius, like the gutter
                    start = {
                        IslandBitmap(photo, spec.cellSize, circle = true, fallbackRes = R.drawable.rounded_call_24)
                        MarqueeText(caller, IslandTextStyles.title, Modifier.weight(1f))
                    },
                    end = {
                        if (ringing) {
                            // While ringing, the status is a static one-line Text. Otherwise it is
                            // shown through RollingText.
                            Text(status, style = IslandTextStyles.body, maxLines = 1)
                        } else {
                            RollingText(status)
                        }
                    },
                )
                // Only null hides this line. An empty string still adds the 4.dp spacer and an
                // empty row.
                if (number != null) {
                    Spacer(Modifier.height(4.dp))
                    Text(number, style = IslandTextStyles.body.copy(fontSize = 15.sp), modifier = Modifier.padding(horizontal = contentPadding), maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            Column {
                Spacer(Modifier.height(14.dp))
                ConnectedButtonRow(
                    items = buttons.mapIndexed { index, b ->
                        val isOn = on.getOrElse(index) { false }
                        // If the index is past the end of the state list, the button reads as off
                        // and its click changes no state. A handler that returns null leaves the
                        // state unchanged. For example, a Neutral button with initialOn false
                        // whose handler returns true is redrawn with the 0.4-alpha white highlight
                        // and its onIcon.
                        ConnectedItem(
                            onClick = {
                                val next = b.onClick()
                                if (next != null && index < on.size) on[index] = next
                            },
                            container = when (b.style) {
                                // Answer and End always use their fixed colors, whatever their
                                // state. Neutral gets a color only while on and passes null while
                                // off.
                                CallButtonStyle.Answer -> AnswerGreen
                                CallButtonStyle.End -> EndRed
                                CallButtonStyle.Neutral -> if (isOn) Color.White.copy(alpha = 0.4f) else null
                            },
                        ) {
                            // The on icon is used only when the button is on and onIcon is
                            // non-null. Otherwise the base icon is used, which may itself be null.
                            CallButton(
                                icon = if (isOn) b.onIcon ?: b.icon else b.icon,
                                label = b.label,
                            )
                        }
                    },
                    height = 44.dp,
                    modifier = Modifier.padding(horizontal = contentPadding),
                    container = Color.White.copy(alpha = 0.2f),
                )
                // Bottom inset from the spec, so the buttons sit above the page's lower edge.
                Spacer(Modifier.height(spec.expandedBottomPadding))
            }
        }
    }
}

/**
 * Draws an optional 18.dp icon, then the label clipped to one ellipsized line, 6.dp apart.
 */
@Composable
private fun CallButton(icon: Int?, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        if (icon != null) IslandIcon(icon, size = 18.dp)
        Text(label, style = IslandTextStyles.line, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Fixed, fully opaque ARGB fills used for the Answer and End styles.
 */
private val AnswerGreen = Color(0xFF2E7D32)
private val EndRed = Color(0xFFC62828)
