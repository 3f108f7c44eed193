/*
 * Holds fixed composable lambdas for the watch controls settings screen: a drag handle icon at
 * full tint, the same icon dimmed, and a full-width card showing a centered long-press hint. Each
 * lambda is built once when the object initializes and is handed out through a getter. The card
 * lambda composes the hint text lambda as its content, so those two form one chain. Nothing here
 * holds mutable state beyond the stored lambdas themselves.
 */
package com.qualario.essentials.ui.features.watch

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.qualario.essentials.R

import sh.calvin.reorderable.ReorderableCollectionItemScope

/**
 * Keeps one shared instance of each lambda, so repeated compositions reuse the same object instead
 * of allocating a new lambda each time.
 */
internal object `ComposableSingletons$WatchControlsSettingsUIKt` {
    // Drag handle icon for reorderable watch control items
    private var dragHandleIcon: @Composable (() -> Unit) = composableLambdaInstance(
        -1377375358,
        /* tracked = */ false,
        @Composable {
            // Draws the handle in a 24 dp square, tinted with the theme's full onSurfaceVariant
            // colour.
            Icon(
                painter = painterResource(R.drawable.rounded_drag_handle_24),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    ) as @Composable () -> Unit

    // Dimmed drag handle icon
    private var dragHandleIconDimmed: @Composable (() -> Unit) = composableLambdaInstance(
        1163524653,
        /* tracked = */ false,
        @Composable {
            // Alpha 0.4 keeps the same hue at 40% opacity, so this handle reads as visibly fainter
            // than the full-tint one.
            Icon(
                painter = painterResource(R.drawable.rounded_drag_handle_24),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)
            )
        }
    ) as @Composable () -> Unit

    /**
     * The card reads hintCardContent only when it composes, not when this field initializes, so
     * declaring that field further down still leaves it set by then.
     */
    private var hintItem: @Composable ReorderableCollectionItemScope.(isDragging: Boolean) -> Unit =
        { _: Boolean ->
            Card(
                modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                content = hintCardContent
            )
        }

    /**
     * Padding of 16 dp applies on every side before fillMaxWidth, so the centered hint keeps that
     * inset from the card edges.
     */
    private var hintCardContent: @Composable (ColumnScope.() -> Unit) =
        {
            Text(
                text = stringResource(R.string.watch_controls_long_press_hint),
                modifier = Modifier
                    .padding(16.dp)
                    .fillMaxWidth(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium
            )
        }

    /**
     * Each getter returns the stored field directly, so every caller receives the same instance on
     * every call.
     */
    fun getDragHandleIcon(): @Composable () -> Unit = dragHandleIcon

    fun getDragHandleIconDimmed(): @Composable () -> Unit = dragHandleIconDimmed

    fun getHintItem(): @Composable ReorderableCollectionItemScope.(Boolean) -> Unit =
        hintItem

    fun getHintCardContent(): @Composable ColumnScope.() -> Unit =
        hintCardContent
}
