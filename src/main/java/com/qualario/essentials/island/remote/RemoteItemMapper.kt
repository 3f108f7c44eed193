/*
 * Converts one remote item payload into the island's native item model, turning each payload
 * section into composable content or callbacks. Everything that depends on the item's key is
 * delegated to the handler using the raw payload key: namespacing, the surface session, the
 * reported height, the snapshot, scope binding and action dispatch. Icons are looked up by id in
 * the supplied asset map inside the composables, so an id with no decoded bitmap simply renders
 * without an icon. Each declared interaction becomes a closure that forwards the action, the raw
 * key and the sibling set to the handler.
 */
package com.qualario.essentials.island.remote

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.qualario.essentials.island.model.CompactCell
import com.qualario.essentials.island.model.CompactPlacement
import com.qualario.essentials.island.model.ExpandedContent
import com.qualario.essentials.island.model.InteractionOverrides
import com.qualario.essentials.island.model.IslandItem
import com.qualario.essentials.island.model.LineContent
import com.qualario.essentials.island.ui.components.RollingText
import com.qualario.island.sdk.IslandCellPayload
import com.qualario.island.sdk.IslandItemPayload

/**
 * Mapping from wire payloads ([IslandItemPayload]) to the native
 * [IslandItem][com.qualario.essentials.island.model.IslandItem] model.
 *
 * Stateless: payload → (asset cache, host [RemoteItemHandler]) → item.
 * The item key is namespaced via the handler.
 */
object RemoteItemMapper {

    /**
     * @param assets decoded icon bitmaps by shipped asset id
     * @param siblings live keys of the same delivery
     * @return the item, or null when the payload is structurally unusable
     *   (empty or oversized compact)
     */
    fun map(
        payload: IslandItemPayload,
        assets: Map<String, Bitmap>,
        siblings: Set<String>,
        handler: RemoteItemHandler,
    ): IslandItem? {
        // Only one or two compact cells are accepted: a payload with zero cells or with three
        // cells returns null before any handler call is made.
        if (payload.compact.isEmpty() || payload.compact.size > 2) return null
        // Every closure below captures this unprefixed key, so handler lookups and actions use the
        // raw key, while only the item's own key field is namespaced.
        val key = payload.key
        // Priorities are clamped, so 5 becomes 11 and 250 becomes 100; an absent priorityOverride
        // stays null. Any placement string other than "pinned" maps to Dynamic, and an interaction
        // missing from the payload leaves its callback null.
        return IslandItem(
            key = handler.namespaced(key),
            // The model stores priority in 11..100.
            priority = payload.priority.coerceIn(11, 100),
            placement = when (payload.placement) {
                "pinned" -> CompactPlacement.Pinned
                else -> CompactPlacement.Dynamic
            },
            compact = payload.compact.map { it.toCompactCell(assets) },
            line = payload.line?.let { line ->
                LineContent(
                    icon = {
                        val bitmap = line.iconId?.let(assets::get)
                        RemoteIcon(bitmap, line.tone)
                    },
                    start = line.start,
                    end = line.end,
                )
            },
            expanded = payload.expanded?.let { details ->
                ExpandedContent { scope ->
                    RemoteExpanded(
                        handler.surfaceSession(key),
                        scope,
                        details.heightDp,
                        handler.reportedHeightPx(key),
                        handler.snapshot(key),
                        { handler.bindScope(key, it) },
                        handler::onLayout,
                    )
                }
            },
            accent = payload.accent?.let { Color(it) },
            dismissible = payload.dismissible,
            onOpen = payload.interactions.onOpen?.let { action ->
                { handler.invoke(action, key, siblings) }
            },
            overrides = InteractionOverrides(
                onTap = payload.interactions.onTap?.let { action ->
                    { handler.invoke(action, key, siblings) }
                },
                onLongPress = payload.interactions.onLongPress?.let { action ->
                    { handler.invoke(action, key, siblings) }
                },
                onExpandedTap = payload.interactions.onExpandedTap?.let { action ->
                    { handler.invoke(action, key, siblings) }
                },
            ),
            priorityOverride = payload.priorityOverride?.coerceIn(11, 100),
            compactVisible = payload.compactVisible,
            priorityGroup = handler.priorityGroup,
        )
    }

    /**
     * The identity key and soloOnly flag come straight from the cell, and the bitmap is looked up
     * in the captured asset map when the content composes.
     */
    private fun IslandCellPayload.toCompactCell(assets: Map<String, Bitmap>): CompactCell =
        CompactCell(
            key = key,
            soloOnly = soloOnly,
        ) {
            // Icon and text side by side when both are present, otherwise whichever exists.
            val bitmap = iconId?.let(assets::get)
            // Copying the property into a local lets the null checks below smart-cast it to a
            // non-null string.
            val text = this.text
            // There is no else branch, so a cell with no text and no resolvable icon composes
            // nothing. If an icon id has no matching asset, the cell falls back to its text alone.
            when {
                bitmap != null && text != null -> Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // The cell's tone is passed only to the icon; the text is drawn without it.
                    RemoteIcon(bitmap, tone)
                    RollingText(text)
                }

                bitmap != null -> RemoteIcon(bitmap, tone)
                text != null -> RollingText(text)
            }
        }
}
