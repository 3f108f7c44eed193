/*
 * Shows a one-time code from a notification as an expanded island page. formatOtp splits 6- and
 * 8-character codes for reading, and OtpExpanded renders the code in monospace under the sender
 * row, beside an accent glow. The raw message stays hidden until the user taps the reveal text.
 * That choice lives in remembered state keyed on the alert, so each new alert starts hidden.
 * Copying and dismissing are left to the caller through onCopy and onDismiss.
 */
package com.qualario.essentials.island.plugins.notifications

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.qualario.essentials.R
import com.qualario.essentials.domain.model.ActiveNotificationAlert
import com.qualario.essentials.island.model.IslandExpandedScope
import com.qualario.essentials.island.ui.IslandTextStyles
import com.qualario.essentials.island.ui.components.ConnectedItem
import com.qualario.essentials.island.ui.components.CameraRow
import com.qualario.essentials.island.ui.components.ConnectedButtonRow
import com.qualario.essentials.island.ui.components.IslandBitmap
import com.qualario.essentials.island.ui.components.MarqueeText
import com.qualario.essentials.island.ui.components.accentGlow
import com.qualario.essentials.island.ui.components.cameraClearance

/** Inserts a space into a known-format OTP for readability, leaving others untouched. */
fun formatOtp(code: String): String = when {
    // The split comes from length alone, so "123456" becomes "123 456", and any six characters are
    // split the same way, digits or not.
    code.length == 6 -> "${code.take(3)} ${code.drop(3)}"
    // "12345678" becomes "1234 5678", while a 7-character code or an empty string falls to the
    // else branch and is returned unchanged.
    code.length == 8 -> "${code.take(4)} ${code.drop(4)}"
    else -> code
}

/**
 * The OTP page: the sender and the code, with the raw message hidden behind a "show message"
 * tap. Dismiss and copy sit in a connected button row below.
 */
@Composable
fun OtpExpanded(
    alert: ActiveNotificationAlert,
    code: String,
    sender: String,
    message: String,
    showGlow: Boolean,
    onCopy: () -> Unit,
    onDismiss: () -> Unit,
    scope: IslandExpandedScope,
) = with(scope) {
    // Keep content inset past the rounded expanded bounds.
    val pad = spec.expandedPadding + spec.expandedCorner * 0.35f
    // A null appColor gives white, and that accent drives both the glow and the copy button, which
    // draws it at 55% alpha.
    val accent = alert.appColor?.let { Color(it) } ?: Color.White
    // Hidden again whenever the alert key changes.
    var showMessage by remember(alert.key) { mutableStateOf(false) }
    // With propagateMinConstraints, each child gets the incoming minimum size, so the glow and the
    // content column fill at least the space the island grants.
    Box(contentAlignment = Alignment.TopStart, propagateMinConstraints = true) {
        // The glow is drawn first so it sits behind the column, and matchParentSize sizes it to
        // the Box that the column sets. It is also given the camera clearance.
        Box(Modifier.matchParentSize().accentGlow(accent, showGlow, cameraClearance))
        // SpaceBetween pushes the action column to the bottom when the page is taller than its
        // content.
        Column(
            modifier = Modifier.fillMaxWidth().padding(spec.expandedOutset),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start,
        ) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Spacer(Modifier.height(spec.expandedTopPadding))
                // The end inset reuses the 0.35 corner factor from pad, added to the camera gap,
                // and the lock icon fills the trailing slot.
                CameraRow(horizontalPadding = spec.cameraGap + spec.expandedCorner * 0.35f, start = {
                    IslandBitmap(alert.appIcon ?: alert.icon, spec.cellSize, fallbackRes = R.drawable.rounded_notifications_unread_24)
                    MarqueeText(sender, style = IslandTextStyles.title, modifier = Modifier.weight(1f))
                }) {
                    Icon(Icons.Rounded.Lock, null, Modifier.size(16.dp))
                }
                Spacer(Modifier.height(10.dp))
                // The code stays on one line. With 32 sp monospace and 4 sp letter spacing, a long
                // code is cut at the width rather than wrapped.
                Text(
                    text = formatOtp(code),
                    style = IslandTextStyles.title.copy(fontFamily = FontFamily.Monospace, fontSize = 32.sp, letterSpacing = 4.sp),
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = pad),
                )
                // A blank or whitespace-only message leaves out the spacer, the reveal text and
                // the message.
                if (message.isNotBlank()) {
                    Spacer(Modifier.height(6.dp))
                    // The reveal text disappears after one tap, and nothing here hides the message
                    // again until the alert key changes.
                    if (!showMessage) {
                        Text(
                            text = stringResource(R.string.island_otp_show_message),
                            style = IslandTextStyles.body,
                            textAlign = TextAlign.Center,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(interactionSource = null, indication = null) {
                                    // The tap shows no ripple, since it passes a null indication,
                                    // and it also calls keepAlive on the scope.
                                    showMessage = true
                                    scope.keepAlive()
                                },
                        )
                    }
                    // This animates the message in when showMessage turns true. It hides again
                    // when a new alert key resets the state.
                    AnimatedVisibility(visible = showMessage) {
                        // Capped at 5 lines, ellipsized.
                        Text(
                            text = message,
                            style = IslandTextStyles.body.copy(fontSize = 14.sp, lineHeight = 19.sp),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 5,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = pad),
                        )
                    }
                }
            }
            // Dismiss and copy actions.
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                Spacer(Modifier.height(14.dp))
                // Dismiss comes first on the idle background, and copy follows on the accent tint.
                // Both are inset by pad, like the code text.
                ConnectedButtonRow(
                    items = listOf(
                        ConnectedItem(onDismiss, content = { Icon(Icons.Rounded.Close, stringResource(R.string.island_otp_dismiss), Modifier.size(17.dp)) }),
                        ConnectedItem(onCopy, container = accent.copy(alpha = 0.55f),
                            content = { Icon(Icons.Rounded.ContentCopy, stringResource(R.string.island_otp_copy), Modifier.size(15.dp)) }),
                    ),
                    height = 36.dp,
                    modifier = Modifier.padding(horizontal = pad),
                    container = Color.White.copy(alpha = 0.2f),
                )
                // The bottom spacer mirrors the top one, so the buttons clear the island's lower
                // edge.
                Spacer(Modifier.height(spec.expandedBottomPadding))
            }
        }
    }
}
