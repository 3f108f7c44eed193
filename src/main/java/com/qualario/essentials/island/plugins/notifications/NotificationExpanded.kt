/*
 * Draws a notification's expanded island view with a glow, an icon and sender row, the message,
 * and a bottom row that holds either the notification's action buttons or an inline reply field.
 * NotificationExpanded keeps a nullable replyAction. It is null while the button row shows, and it
 * holds the quick-reply action whose ReplyField is open. Tapping a quick-reply button sets
 * replyAction. Sending or cancelling clears it, which brings the buttons back. ReplyField owns the
 * typed text and calls scope.setTextInput(true) while it is shown and false when it leaves. Its
 * keystrokes call scope.keepAlive(), and sends and cancels go back through the onSend and onCancel
 * lambdas.
 */
package com.qualario.essentials.island.plugins.notifications

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.qualario.essentials.R
import com.qualario.essentials.domain.model.ActiveNotificationAlert
import com.qualario.essentials.domain.model.NotificationActionItem
import com.qualario.essentials.island.model.IslandExpandedScope
import com.qualario.essentials.island.ui.IslandHaptics
import com.qualario.essentials.island.ui.IslandTextStyles
import com.qualario.essentials.island.ui.islandTextColor
import com.qualario.essentials.island.ui.components.CameraRow
import com.qualario.essentials.island.ui.components.ConnectedButtonRow
import com.qualario.essentials.island.ui.components.ConnectedItem
import com.qualario.essentials.island.ui.components.ConnectedTextLabel
import com.qualario.essentials.island.ui.components.IslandBitmap
import com.qualario.essentials.island.ui.components.IslandIcon
import com.qualario.essentials.island.ui.components.MarqueeText
import com.qualario.essentials.island.ui.components.accentGlow
import com.qualario.essentials.island.ui.components.cameraClearance

import kotlinx.coroutines.delay

/**
 * Expanded state: the notification stacked large — chat or app icon and sender
 * on the top row, the message, then the notification's real action buttons (when
 * it has any) or an inline reply field.
 */
@Composable
internal fun NotificationExpanded(
    alert: ActiveNotificationAlert,
    sender: String,
    message: String,
    showGlow: Boolean,
    onAction: (NotificationActionItem) -> Unit,
    onReply: (NotificationActionItem, String) -> Unit,
    scope: IslandExpandedScope,
    tapToOpen: Boolean = false,
) {
    // Used only for the haptic on the tap-to-open path, so it is read once per composition rather
    // than inside the click lambda.
    val context = LocalContext.current
    // The reply action whose field is open (null → the row of buttons).
    var replyAction by remember(alert.key) { mutableStateOf<NotificationActionItem?>(null) }
    // replyAction above is remembered per alert.key, so a new notification always starts with its
    // buttons showing, even if a reply field was open for the previous one.
    val spec = scope.spec
    // Side margins: the expanded padding plus 0.35 of the corner radius.
    val topPadding = spec.expandedPadding
    // Fixed gap between the top row and the message, used only when a message is shown.
    val blockGap = 4.dp
    // Worked example: with expandedPadding 12.dp and expandedCorner 40.dp, the inset is 12 + 14 =
    // 26.dp. The message, the reply field and the button row all use this same value so their
    // edges line up.
    val cornerInset = topPadding + spec.expandedCorner * 0.35f

    // appColor is an Int colour that is wrapped into a Compose Color, with white when it is
    // absent. The same colour drives the background glow and, through ReplyField, the cursor and
    // the enabled send button.
    val glowColor = alert.appColor?.let { Color(it) } ?: Color.White
    // propagateMinConstraints passes the incoming minimum size to the Column. The glow Box uses
    // matchParentSize, so it takes whatever size the Box settles on rather than affecting it.
    Box(contentAlignment = Alignment.TopStart, propagateMinConstraints = true) {
        // Soft accent-toned ambience behind the icon + content.
        Box(
            modifier = Modifier.matchParentSize().accentGlow(
                glowColor, showGlow, scope.cameraClearance,
            ),
        )

        // SpaceBetween with two children keeps the content block at the top and the control row at
        // the bottom whenever the Column gets more height than they need.
        Column(
            modifier = Modifier.fillMaxWidth().padding(scope.spec.expandedOutset),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start,
        ) {
        // Content block — tap (when enabled) opens the notification's app. Only
        // this block opens: the reply field and action buttons below keep their
        // own taps.
        Column(
            modifier = if (tapToOpen) {
                // A null interactionSource and a null indication mean no ripple is drawn, so the
                // haptic is the only feedback before the app opens.
                Modifier.clickable(interactionSource = null, indication = null) {
                    IslandHaptics.button(context)
                    scope.openApp()
                }
            } else Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
        // The top spacer sits inside the clickable block, so taps in that strip also open the app
        // when tapToOpen is on.
        Spacer(Modifier.height(spec.expandedTopPadding))
        // Cutout clearance plus 0.35 of the corner radius.
        val topRowPadding = spec.cameraGap + spec.expandedCorner * 0.35f
        // topRowPadding adds 0.35 of the corner radius to cameraGap. For example, a cameraGap of
        // 8.dp and a corner of 40.dp give 22.dp.
        scope.CameraRow(
            horizontalPadding = topRowPadding,
            start = {
                IslandBitmap(
                    // The chat/person icon, else the app icon, else the
                    // notification's own icon.
                    bitmap = alert.chatIcon ?: alert.appIcon ?: alert.icon,
                    size = spec.cellSize,
                    fallbackRes = R.drawable.rounded_notifications_unread_24,
                )
                MarqueeText(
                    text = sender,
                    style = IslandTextStyles.title,
                    modifier = Modifier.weight(1f),
                )
            },
            end = {
                // The app badge, only when a chat/person icon leads the row.
                if (alert.chatIcon != null) {
                    // When there is no chat icon, the app icon already leads the row, so this
                    // badge would duplicate it. When appIcon is null, no badge is drawn.
                    alert.appIcon?.let { IslandBitmap(it, spec.cellSize) }
                }
            },
        )

        // A blank or whitespace-only message drops both the text and its gap, so the control row
        // sits directly under the top row.
        if (message.isNotBlank()) {
            Spacer(Modifier.height(blockGap))
            // Fills the pill's width inside the side margins; a long message
            // runs to seven lines and ellipsizes.
            Text(
                text = message,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = cornerInset),
                overflow = TextOverflow.Ellipsis,
                maxLines = 7,
                style = IslandTextStyles.body.copy(
                    color = islandTextColor(),
                    fontSize = 15.sp,
                    lineHeight = 20.sp,
                ),
            )
        }
        }

        // Bottom control row — anchored at the bottom inset whether it carries the
        // action buttons or the reply field.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
        // Inline reply field, opened by a quick-reply action; send routes back to
        // it. Otherwise the notification's real action buttons.
        val activeReply = replyAction
        // The local val lets replyAction smart-cast. The onSend lambda captures activeReply, so
        // onReply still gets the action after replyAction is set to null on the line before it.
        // setTextInput(false) is also called when ReplyField leaves, so it runs twice on send and
        // cancel.
        if (activeReply != null) {
            Spacer(Modifier.height(14.dp))
            ReplyField(
                modifier = Modifier.padding(horizontal = cornerInset),
                accent = glowColor,
                onSend = { reply ->
                    scope.setTextInput(false)
                    replyAction = null
                    onReply(activeReply, reply)
                },
                onCancel = { scope.setTextInput(false); replyAction = null },
                scope = scope,
            )
        } else if (alert.actions.isNotEmpty()) {
            // The 14.dp gap matches the reply branch, so swapping between buttons and field does
            // not move the row's top edge. When there are no actions and no open reply, only the
            // bottom spacer remains.
            Spacer(Modifier.height(14.dp))
            // Each action's title; quick replies carry a reply-arrow glyph and
            // open the reply field instead of firing.
            ConnectedButtonRow(
                items = alert.actions.map { action ->
                    ConnectedItem(
                        onClick = {
                            if (action.isQuickReply) replyAction = action
                            else onAction(action)
                        },
                        content = {
                            ConnectedTextLabel(
                                if (action.isQuickReply) "${action.title} ↩" else action.title,
                            )
                        },
                    )
                },
                height = 36.dp,
                container = Color.White.copy(alpha = 0.20f),
                modifier = Modifier.padding(horizontal = cornerInset),
            )
        }
        // This spacer is outside the if/else, so the bottom inset applies in all three cases:
        // reply field, buttons, or neither.
        Spacer(Modifier.height(spec.expandedBottomPadding))
        }
        }
    }
}

/**
 * Inline reply field — a rounded capsule with a text box and a circular send,
 * the island's stand-in for the system reply bar. Focuses and opens the keyboard
 * once shown; Send / the IME action posts the text, Back cancels back to the buttons.
 */
@Composable
private fun ReplyField(
    modifier: Modifier,
    accent: Color,
    onSend: (String) -> Unit,
    onCancel: () -> Unit,
    scope: IslandExpandedScope,
) {
    // The text lives only as long as the field. Cancelling or switching alerts removes ReplyField,
    // so the draft is discarded.
    var text by remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    val context = LocalContext.current
    // Both the IME Send action and the circular button call this function. The text is trimmed
    // first; for example "  ok " becomes "ok". A reply that is empty after trimming returns early,
    // with no haptic and no keyboard change. The field is cleared before onSend runs.
    fun send() {
        val reply = text.trim()
        if (reply.isEmpty()) return
        IslandHaptics.button(context)
        keyboard?.hide()
        text = ""
        onSend(reply)
    }
    // Tell the island a text field is open for the field's lifetime.
    DisposableEffect(Unit) {
        // Because this is keyed on Unit, it runs once when the field appears. onDispose turns text
        // input off however the field leaves, including when the alert changes rather than through
        // send or cancel.
        scope.setTextInput(true)
        onDispose { scope.setTextInput(false) }
    }
    // Raise the keyboard and focus the field once it's on screen.
    LaunchedEffect(Unit) {
        // The field is focused after an 80 ms pause, and then the keyboard is shown. If no
        // keyboard controller is available, only focus is requested.
        delay(80)
        focus.requestFocus()
        keyboard?.show()
    }
    // Rounded capsule: the text box takes the remaining width, send sits at the end.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(44.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(Color.White.copy(alpha = 0.14f))
            .padding(start = 16.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The hint and the text field share this Box, so the hint draws under the field. It is
        // shown only while text is empty; spaces alone hide it.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            if (text.isEmpty()) {
                Text(
                    text = stringResource(R.string.island_reply_hint),
                    style = IslandTextStyles.body,
                    maxLines = 1,
                )
            }
            // Every edit calls scope.keepAlive(), so typing counts as activity for the island.
            BasicTextField(
                value = text,
                onValueChange = { text = it; scope.keepAlive() },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focus)
                    // Hardware Back cancels the reply.
                    .onKeyEvent {
                        // Only the key-up event cancels, so one Back press fires onCancel once.
                        // Returning true consumes the event, and all other keys return false and
                        // pass on.
                        if (it.key == Key.Back && it.type == KeyEventType.KeyUp) {
                            onCancel(); true
                        } else false
                    },
                textStyle = IslandTextStyles.body.copy(
                    color = islandTextColor(), fontSize = 15.sp,
                ),
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    // A reply is prose: capitalize sentences.
                    capitalization = KeyboardCapitalization.Sentences,
                    imeAction = ImeAction.Send,
                ),
                keyboardActions = KeyboardActions(onSend = { send() }),
                cursorBrush = SolidColor(accent),
            )
        }
        // Circular send button, enabled once there is text.
        val canSend = text.isNotBlank()
        // canSend uses isNotBlank, which agrees with the trim check in send(). A whitespace-only
        // draft leaves the button disabled and the IME Send action does nothing.
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(if (canSend) accent else Color.White.copy(alpha = 0.12f))
                .clickable(enabled = canSend) { send() },
            contentAlignment = Alignment.Center,
        ) {
            // The black glyph is drawn on the accent fill when sending is allowed, and a dimmed
            // white one on the faint fill when it is not.
            IslandIcon(
                R.drawable.rounded_send_24,
                if (canSend) Color.Black else Color.White.copy(alpha = 0.5f),
                18.dp,
            )
        }
    }
}
