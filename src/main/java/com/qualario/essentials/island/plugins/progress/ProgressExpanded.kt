/*
 * Draws the expanded island for a progress notification: a camera-cutout row with icon, title and
 * percentage, optional body text, a wavy progress bar and a button row. Every size comes from the
 * spec of the IslandExpandedScope, which the whole body enters through with(scope). One shared
 * side padding keeps the text, bar and buttons lined up. The indeterminate flag switches both the
 * percentage label and the bar to their unknown-progress forms.
 */
package com.qualario.essentials.island.plugins.progress

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearWavyProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.qualario.essentials.R
import com.qualario.essentials.domain.model.NotificationActionItem
import com.qualario.essentials.island.model.IslandExpandedScope
import com.qualario.essentials.island.ui.IslandTextStyles
import com.qualario.essentials.island.ui.islandTextColor
import com.qualario.essentials.island.ui.components.CameraRow
import com.qualario.essentials.island.ui.components.ConnectedButtonRow
import com.qualario.essentials.island.ui.components.ConnectedItem
import com.qualario.essentials.island.ui.components.ConnectedTextLabel
import com.qualario.essentials.island.ui.components.IslandBitmap
import com.qualario.essentials.island.ui.components.MarqueeText

@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun ProgressExpanded(
    icon: Bitmap?,
    title: String,
    text: String?,
    progress: Float,
    indeterminate: Boolean,
    accent: Color,
    actions: List<NotificationActionItem>,
    onAction: (NotificationActionItem) -> Unit,
    onOpen: () -> Unit,
    scope: IslandExpandedScope,
) = with(scope) {
    // Insets content by the base padding plus 35% of the corner radius so it clears the rounded
    // corners; for example, padding 12dp and corner 40dp give 26dp.
    val sidePadding = spec.expandedPadding + spec.expandedCorner * .35f + 0.dp
    // Passing the parent's minimum constraints down makes the column take at least the space the
    // island gives it.
    Box(propagateMinConstraints = true) {
        Column(Modifier.fillMaxWidth().padding(spec.expandedOutset)) {
            Spacer(Modifier.height(spec.expandedTopPadding))
            // The gap around the camera cutout is widened by the same 35% share of the corner
            // radius used for the side padding.
            CameraRow(
                horizontalPadding = spec.cameraGap + spec.expandedCorner * .35f + 0.dp,
                start = {
                    IslandBitmap(icon, spec.cellSize, fallbackRes = R.drawable.rounded_downloading_24)
                    MarqueeText(title, IslandTextStyles.title, Modifier.weight(1f))
                },
                end = {
                    if (!indeterminate) {
                        // Progress is read as a fraction and truncated, so 0.425 shows 42% and
                        // 0.999 shows 99%; no label is drawn when indeterminate.
                        Text("${(progress*100).toInt()}%", style = IslandTextStyles.body.copy(color = islandTextColor()))
                    }
                },
            )
            // Null, empty or whitespace-only text skips both the text and its spacer, so no extra
            // gap is left above the bar.
            if(!text.isNullOrBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text,
                    style = IslandTextStyles.body.copy(
                        color = islandTextColor(),
                        fontSize = 15.sp,
                        lineHeight = 20.sp
                    ),
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = sidePadding)
                )
            }
            Spacer(Modifier.height(16.dp))

            val progressModifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = sidePadding)

            // This overload takes no progress value and animates on its own, matching the hidden
            // percentage label.
            if (indeterminate) {
                LinearWavyProgressIndicator(
                    modifier = progressModifier,
                    color = accent,
                    trackColor = Color.White.copy(alpha = .2f),
                )
            } else {
                // Progress is passed as a lambda, so the bar reads it when it draws.
                LinearWavyProgressIndicator(
                    progress = { progress },
                    modifier = progressModifier,
                    color = accent,
                    trackColor = Color.White.copy(alpha = .2f),
                )
            }

            Spacer(Modifier.height(16.dp))

            // Open button followed by at most three notification actions
            val shown = actions.take(3)
            // The open button always comes first, so there are at most four buttons. Only it
            // collapses the island, after calling onOpen; action buttons just forward their item.
            ConnectedButtonRow(
                listOf(
                    ConnectedItem(
                        onClick = { onOpen(); collapse() },
                        content = { Icon(painterResource(R.drawable.rounded_open_in_full_24), "", Modifier.size(28.dp), tint = Color.White) }
                    )
                ) + shown.map { act -> ConnectedItem({ onAction(act) }) { ConnectedTextLabel(act.title) } },
                44.dp,
                modifier = Modifier
                    .padding(horizontal = sidePadding)
                    .padding(bottom = spec.expandedBottomPadding),
                container = Color.White.copy(alpha = .2f)
            )
        }
    }
}
