/*
 * Renders the trailing controls of one entry in a reorderable favorites list: a bookmark button
 * that toggles the feature's pin and a drag handle that starts reordering. Both give haptic
 * feedback, the button through HapticUtil on the host View and the handle through Compose
 * HapticFeedback. The instance must be built with the item scope of the row it sits in, because
 * the handle modifier only exists inside that scope.
 */
package com.qualario.essentials.ui.core.sheets

import android.view.View
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.painterResource
import com.qualario.essentials.R
import com.qualario.essentials.utils.HapticUtil
import com.qualario.essentials.viewmodels.MainViewModel
import sh.calvin.reorderable.ReorderableCollectionItemScope

internal class ReorderFavoriteRow(
    private val view: View,
    private val viewModel: MainViewModel,
    private val featureId: String,
    private val scope: ReorderableCollectionItemScope,
    private val hapticFeedback: HapticFeedback
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Pinned/Remove Toggle
            IconButton(
                onClick = {
                    HapticUtil.performVirtualKeyHaptic(view)
                    viewModel.togglePinFeature(featureId)
                }
            ) {
                // The icon does not change with pin state; it is always the primary-tinted
                // bookmark, and a tap sends this row's featureId to togglePinFeature.
                Icon(
                    painter = painterResource(R.drawable.rounded_bookmark_24),
                    contentDescription = "Remove from favorites",
                    tint = MaterialTheme.colorScheme.primary
                )
            }

            // Drag Handle
            IconButton(
                onClick = { /* Drag handle doesn't need click */ },
                modifier = with(scope) {
                    // draggableHandle is an extension defined in the item scope, which is why it
                    // is reached through with(scope); the start and stop callbacks bracket each
                    // drag with a threshold haptic and an end haptic.
                    Modifier.draggableHandle(
                        onDragStarted = {
                            hapticFeedback.performHapticFeedback(HapticFeedbackType.GestureThresholdActivate)
                        },
                        onDragStopped = {
                            hapticFeedback.performHapticFeedback(HapticFeedbackType.GestureEnd)
                        },
                    )
                }
            ) {
                // Tinting at half the current content color keeps the handle visually quieter than
                // the primary-colored bookmark.
                Icon(
                    painter = painterResource(R.drawable.rounded_drag_handle_24),
                    contentDescription = "Reorder",
                    tint = LocalContentColor.current.copy(alpha = 0.5f)
                )
            }
        }
    }
}
