/*
 * Holds brief cards from remote providers in one process-wide StateFlow keyed by package name, and
 * draws each card as a clickable Compose row. Callers pass set a provider's complete list. That
 * list replaces whatever the provider sent before, or removes the package when the list is empty,
 * so the map never holds an empty list. Observers collect cards to follow changes, while all()
 * takes a flattened snapshot. The row looks up bitmaps in the card's assets by the ids in its
 * payload, so an id with no matching bitmap reaches RemoteIcon as null.
 */
package com.qualario.essentials.island.remote

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.qualario.essentials.island.ui.IslandTextStyles
import com.qualario.essentials.island.ui.islandTextColor
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Brief cards received from remote providers, keyed by package.
 *
 * [set] replaces every card a provider has sent; an empty list withdraws them all.
 */
object RemoteBriefCards {
    /**
     * Kept private and mutable; the StateFlow below exposes it read-only.
     */
    private val byPackage = MutableStateFlow<Map<String, List<RemoteBriefCard>>>(emptyMap())
    val cards: StateFlow<Map<String, List<RemoteBriefCard>>> = byPackage

    /**
     * update applies the change to the latest map atomically, so set calls for different packages
     * made at the same time don't drop each other's entries.
     */
    fun set(packageName: String, cards: List<RemoteBriefCard>) =
        byPackage.update { map ->
            if (cards.isEmpty()) map - packageName else map + (packageName to cards)
        }

    /**
     * Cards follow the map's package order first, then each provider's own list order.
     */
    fun all(): List<RemoteBriefCard> = byPackage.value.values.flatten()
}

/** Clickable row showing one brief card. */
@Composable
fun RemoteBriefCardRow(
    card: RemoteBriefCard,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val payload = card.payload
    val shape = RoundedCornerShape(16.dp)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Color.White.copy(alpha = 0.10f))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null iconId or an id missing from assets both pass a null bitmap.
        RemoteIcon(payload.iconId?.let { card.assets[it] }, payload.tone, 36.dp)
        Spacer(Modifier.width(12.dp))
        Text(
            text = payload.title,
            style = IslandTextStyles.title.copy(fontSize = 28.sp),
        )
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the subtitle all remaining width and pushes the trailing items to the
        // end; a missing subtitle still takes that space, as empty text.
        Text(
            text = payload.subtitle.orEmpty(),
            modifier = Modifier.weight(1f),
            style = IslandTextStyles.body.copy(
                color = islandTextColor(),
                fontSize = 14.sp,
            ),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        payload.trailingIconId?.let { id ->
            RemoteIcon(
                bitmap = card.assets[id],
                tone = payload.trailingTone,
                size = if (payload.trailingText == null) 20.dp else 16.dp,
            )
        }
        payload.trailingText?.let {
            // The gap is added only when trailing text exists, so a lone trailing icon sits flush
            // after the subtitle.
            Spacer(Modifier.width(4.dp))
            Text(
                text = it,
                style = IslandTextStyles.body.copy(fontSize = 12.sp),
            )
        }
    }
}
