/*
 * The app's Quick Settings tiles that match a search, as a card: a header with "View all" (which
 * opens the tiles' page) and a grid of two tiles a row, each with its icon and title. More than
 * four tiles fold behind a show-more toggle. Tapping a tile asks the system to add it to the
 * Quick Settings panel (Android 13 and later; earlier systems add tiles from the panel's editor).
 */
package com.qualario.essentials.ui.features.tiles

import android.app.StatusBarManager
import android.content.ComponentName
import android.content.Context
import android.graphics.drawable.Icon
import android.os.Build
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.domain.registry.QSTileInfo
import com.qualario.essentials.services.tiles.QsTileRegistry

@Composable
fun QSTilesSearchResultCard(tiles: List<QSTileInfo>, onViewAll: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    var isExpanded by remember { mutableStateOf(false) }
    val shown = if (isExpanded || tiles.size <= FOLDED_COUNT) tiles else tiles.take(FOLDED_COUNT)
    val items: List<GridItem> = shown.map { GridItem.Tile(it) } +
        if (tiles.size > FOLDED_COUNT) listOf(GridItem.ToggleButton(isExpanded)) else emptyList()
    // Held in locals so that the button's content captures them (see ComposableSingletons).
    val viewAllText = ComposableSingletons.QSTilesSearchResultCardKt.viewAllText
    val viewAllIcon = ComposableSingletons.QSTilesSearchResultCardKt.viewAllIcon
    Surface(modifier = modifier.fillMaxWidth(), shape = RoundedCornerShape(24.dp), color = MaterialTheme.colorScheme.surfaceContainer) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.feat_qs_tiles_title),
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.weight(1f).padding(start = 4.dp)
                )
                TextButton(onClick = onViewAll) {
                    viewAllText()
                    Spacer(Modifier.width(4.dp))
                    viewAllIcon()
                }
            }
            items.chunked(2).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    row.forEach { item ->
                        val cell = Modifier.weight(1f)
                        when (item) {
                            is GridItem.Tile -> TileCell(item.info, cell) { requestAddTile(context, item.info) }
                            is GridItem.ToggleButton -> TextButton(onClick = { isExpanded = !item.isExpanded }, modifier = cell) {
                                Text(stringResource(if (item.isExpanded) R.string.qs_tiles_show_less else R.string.qs_tiles_show_more))
                            }
                        }
                    }
                    if (row.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

@Composable
private fun TileCell(info: QSTileInfo, modifier: Modifier, onClick: () -> Unit) {
    val title = stringResource(info.titleRes)
    Surface(
        modifier = modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceContainerHighest
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(painterResource(info.iconRes), contentDescription = null, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(8.dp))
            Text(title, style = MaterialTheme.typography.bodyMedium, maxLines = 1)
        }
    }
}

/** Asks the system to add the tile's service to the Quick Settings panel; it answers with its own dialog. */
private fun requestAddTile(context: Context, info: QSTileInfo) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || info !is QsTileRegistry.QsTileEntry) return
    context.getSystemService(StatusBarManager::class.java)?.requestAddTileService(
        ComponentName(context, info.serviceClass),
        context.getString(info.titleRes),
        Icon.createWithResource(context, info.iconRes),
        context.mainExecutor
    ) { }
}

private const val FOLDED_COUNT = 4
