/*
 * The frozen-apps group of the main search: the picked freeze apps whose name or package matches
 * the query, each row opening its app (unfreezing it first when it is frozen), under a header
 * whose "View all" chip opens the freezing screen. Nothing is drawn when no picked app matches.
 * The composable lives in this file, not in FrozenAppsSearchResultCard.kt, so that the Compose
 * compiler's own singletons for it don't clash with `ComposableSingletons$FrozenAppsSearchResultCardKt`,
 * whose chip label and chevron it uses.
 */
package com.qualario.essentials.ui.features.freeze

import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AssistChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.ui.activities.AppFreezingActivity
import com.qualario.essentials.ui.core.cards.IconToggleItem
import com.qualario.essentials.ui.core.containers.RoundedCardContainer
import com.qualario.essentials.viewmodels.MainViewModel
import com.qualario.essentials.viewmodels.launchAndUnfreezeApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private val Slots = `ComposableSingletons$FrozenAppsSearchResultCardKt`

@Composable
fun FrozenAppsSearchResultCard(
    query: String,
    viewModel: MainViewModel,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) { viewModel.refreshFreezePickedApps(context) }
    val matches = viewModel.freezePickedApps.value.filter {
        it.appName.contains(query.trim(), ignoreCase = true) || it.packageName.contains(query.trim(), ignoreCase = true)
    }
    if (matches.isEmpty()) return

    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(R.string.freeze_search_results_title),
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            AssistChip(
                onClick = { context.startActivity(Intent(context, AppFreezingActivity::class.java)) },
                label = Slots.viewAllText,
                trailingIcon = Slots.viewAllIcon
            )
        }
        RoundedCardContainer {
            matches.forEach { app ->
                IconToggleItem(
                    title = app.appName,
                    iconBitmap = { Image(app.icon, contentDescription = null, modifier = Modifier.size(24.dp)) },
                    onClick = { scope.launch(Dispatchers.IO) { viewModel.launchAndUnfreezeApp(context, app.packageName) } },
                    showToggle = false
                )
            }
        }
    }
}
