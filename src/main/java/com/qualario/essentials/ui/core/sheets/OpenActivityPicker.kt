/*
 * Picks an activity for an "open activity" action: first an app (SingleAppSelectionSheet), then
 * one of the app's exported activities, listed from the package manager. Choosing one hands an
 * OpenActivity action with the package, class and label to onActivitySelected; an app without
 * activities shows that it has none.
 */
package com.qualario.essentials.ui.core.sheets

import android.content.pm.PackageManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.domain.diy.Action
import com.qualario.essentials.domain.model.NotificationApp
import com.qualario.essentials.ui.core.cards.IconToggleItem
import com.qualario.essentials.ui.core.containers.RoundedCardContainer

/**
 * Two steps in one composable: while no app is chosen it shows the app sheet, and once an app is
 * picked it recomposes into that app's activity list. Choosing an activity reports it and then
 * calls onDismissRequest.
 */
@Composable
fun OpenActivityPicker(
    onDismissRequest: () -> Unit,
    onActivitySelected: (Action?) -> Unit
) {
    val context = LocalContext.current
    var app by remember { mutableStateOf<NotificationApp?>(null) }
    // A delegated var can't be smart cast, so the current value is copied to a val before the null
    // check.
    val chosen = app
    if (chosen == null) {
        // System apps are offered as well, since their activities can be opened too.
        SingleAppSelectionSheet(onDismissRequest = onDismissRequest, onAppSelected = { app = it }, showSystemApps = true)
        return
    }
    // Keyed by package name, so the package manager is queried once per chosen app. A package that
    // can't be read gives an empty list instead of throwing. Only exported activities are kept,
    // since another app cannot start the rest.
    val activities = remember(chosen.packageName) {
        runCatching {
            context.packageManager.getPackageInfo(chosen.packageName, PackageManager.GET_ACTIVITIES)
                .activities.orEmpty().filter { it.exported }
        }.getOrDefault(emptyList())
    }
    EssentialsBottomSheet(onDismissRequest = onDismissRequest) {
        Column(
            Modifier.padding(16.dp).fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text(chosen.appName, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            // The card container below is still composed, with no rows, when the list is empty.
            if (activities.isEmpty()) Text(stringResource(R.string.diy_open_activity_none))
            RoundedCardContainer {
                activities.forEach { info ->
                    val label = info.loadLabel(context.packageManager).toString()
                    // The row shows the activity's class name under its label; it has no toggle
                    // and acts only on click.
                    IconToggleItem(
                        title = label,
                        description = info.name,
                        showToggle = false,
                        onClick = {
                            onActivitySelected(Action.OpenActivity(packageName = info.packageName, className = info.name, label = label))
                            onDismissRequest()
                        }
                    )
                }
            }
        }
    }
}
