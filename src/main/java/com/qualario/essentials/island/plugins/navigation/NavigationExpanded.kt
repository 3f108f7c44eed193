/*
 * Draws the expanded island card for turn-by-turn navigation from a single
 * NavigationNotificationData snapshot. A padded column stacks the camera row, the optional
 * instruction and ETA lines, and a row of connected buttons. Every size comes from the spec on the
 * shared IslandExpandedScope. Each button runs the caller's callback first and then collapses the
 * island through that same scope.
 */
package com.qualario.essentials.island.plugins.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.qualario.essentials.R
import com.qualario.essentials.domain.model.NavigationNotificationData
import com.qualario.essentials.island.model.IslandExpandedScope
import com.qualario.essentials.island.ui.IslandTextStyles
import com.qualario.essentials.island.ui.islandTextColor
import com.qualario.essentials.island.ui.components.CameraRow
import com.qualario.essentials.island.ui.components.ConnectedButtonRow
import com.qualario.essentials.island.ui.components.ConnectedItem

/**
 * Expanded Navigation layout. The camera row shows the maneuver icon on the leading side
 * and the remaining distance on the trailing side; the next-step instruction and the ETA
 * are stacked underneath, followed by the open / exit buttons.
 */
@Composable
internal fun NavigationExpanded(
    data: NavigationNotificationData,
    accent: Color,
    onOpen: () -> Unit,
    onExit: (() -> Unit)?,
    scope: IslandExpandedScope
) {
    val spec = scope.spec
    // Inset text from the edge by the expanded padding plus part of the corner radius.
    val edgeInset = spec.expandedPadding + (spec.expandedCorner * 0.35f)

    // With propagateMinConstraints, the box passes its incoming minimum size on to the column, so
    // the column is never smaller than the space the island gives it.
    Box(propagateMinConstraints = true) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(spec.expandedOutset)
        ) {
            Spacer(modifier = Modifier.height(spec.expandedTopPadding))
            // The icon size truncates the cell size in dp to a whole number, so 36.5 dp gives 36.
            // When distance is null the trailing slot stays empty.
            scope.CameraRow(
                start = { Maneuver(d = data, size = spec.cellSize.value.toInt()) },
                end = {
                    data.distance?.let { dist ->
                        Text(
                            text = dist,
                            style = IslandTextStyles.title.copy(color = accent),
                            maxLines = 1
                        )
                    }
                }
            )

            // isNullOrBlank treats null and whitespace-only text alike. In either case both the 8
            // dp spacer and the text are skipped, so the ETA moves up. A long instruction is cut
            // to two lines with an ellipsis.
            if (!data.instruction.isNullOrBlank()) {
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = data.instruction,
                    style = IslandTextStyles.title.copy(color = islandTextColor(), fontSize = 20.sp, lineHeight = 25.sp),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = edgeInset),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }

            // The ETA follows the same null-or-blank rule as the instruction and sits 2 dp below
            // it. It is limited to one line and drawn in the island text colour at 0.7 alpha.
            if (!data.eta.isNullOrBlank()) {
                Spacer(modifier = Modifier.height(2.dp))
                Text(
                    text = data.eta,
                    style = IslandTextStyles.body.copy(color = islandTextColor(0.7f)),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = edgeInset),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }

            // This fixed 16 dp gap comes before the buttons whether or not the instruction and ETA
            // were shown.
            Spacer(modifier = Modifier.height(16.dp))
            // remember keyed on onOpen and scope hands the button the same lambda across
            // recompositions until either key changes. The caller's action always runs before
            // scope.collapse().
            val openAction = remember(onOpen, scope) {
                {
                    onOpen()
                    scope.collapse()
                }
            }
            // Open is always the first item. Exit is added only when onExit is non-null, so the
            // row holds either one or two buttons.
            val items = buildList {
                add(ConnectedItem(
                    onClick = openAction,
                    content = {
                        Icon(
                            painter = painterResource(id = R.drawable.rounded_navigation_24),
                            contentDescription = stringResource(R.string.notif_open),
                            tint = Color.White,
                            modifier = Modifier.size(22.dp)
                        )
                    }
                ))
                // The exit lambda is remembered on exit and scope, in the same way as the open
                // action. It also calls the callback before collapsing the island.
                onExit?.let { exit ->
                    val exitAction = remember(exit, scope) {
                        {
                            exit()
                            scope.collapse()
                        }
                    }
                    add(ConnectedItem(
                        onClick = exitAction,
                        content = {
                            Icon(
                                painterResource(id = R.drawable.rounded_close_24),
                                contentDescription = stringResource(R.string.home_settings_essentials_navigation_exit_title),
                                tint = Color.White,
                                modifier = Modifier.size(20.dp)
                            )
                        }
                    ))
                }
            }
            // The buttons use the same horizontal inset as the text lines, so their edges line up.
            // The spec's bottom padding is applied after the row, which ends the card.
            ConnectedButtonRow(
                items = items,
                height = 44.dp,
                modifier = Modifier
                    .padding(horizontal = edgeInset)
                    .padding(bottom = spec.expandedBottomPadding),
                container = Color.White.copy(alpha = 0.2f)
            )
        }
    }
}
