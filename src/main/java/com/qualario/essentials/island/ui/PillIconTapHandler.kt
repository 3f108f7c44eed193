/*
 * Builds a tap handler for a pill icon that plays the button haptic, reports the interaction, and
 * then selects the icon.
 */
package com.qualario.essentials.island.ui

import android.content.Context
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import com.qualario.essentials.island.model.StackIcon

fun pillIconTapHandler(
    context: Context,
    onInteraction: () -> Unit,
    icon: StackIcon,
): PointerInputEventHandler =
    PointerInputEventHandler {
        // The order is fixed: feedback and the interaction report both run before onSelect.
        detectTapGestures(onTap = {
            IslandHaptics.button(context)
            onInteraction()
            icon.onSelect?.invoke()
        })
    }
