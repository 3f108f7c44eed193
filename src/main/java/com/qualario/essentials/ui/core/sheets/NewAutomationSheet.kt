/*
 * The sheet the DIY tab's add button opens: a new automation of one of three kinds (started by a
 * trigger, following a state, or following the app in front), or an import from a file. It reports
 * the choice and leaves opening the editor or the file picker to its caller. The download icon of
 * the import row is created once, in ComposableSingletonsNewAutomationSheetKt.
 */
package com.qualario.essentials.ui.core.sheets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.clickable

import com.qualario.essentials.R
import com.qualario.essentials.domain.diy.Automation

/* Shared composable lambdas used by NewAutomationSheet */
object ComposableSingletonsNewAutomationSheetKt {

    /**
     * The content description is a literal string rather than a resource, so it is the same in
     * every locale.
     */
    internal val importIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.rounded_download_24),
            contentDescription = "Import Automation"
        )
    }
}

/** Offers the three kinds of automation and the import; [onTypeSelected] gets the chosen kind. */
@Composable
fun NewAutomationSheet(
    onDismissRequest: () -> Unit,
    onTypeSelected: (Automation.Type) -> Unit,
    onImport: () -> Unit
) {
    EssentialsBottomSheet(onDismissRequest = onDismissRequest) {
        Column(Modifier.padding(16.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                stringResource(R.string.diy_new_automation),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold
            )
            listOf(
                Triple(Automation.Type.TRIGGER, R.string.diy_new_trigger, R.drawable.rounded_alarm_24),
                Triple(Automation.Type.STATE, R.string.diy_new_state, R.drawable.rounded_av_timer_24),
                Triple(Automation.Type.APP, R.string.diy_new_app, R.drawable.rounded_apps_24)
            ).forEach { (type, title, icon) ->
                ListItem(
                    headlineContent = { Text(stringResource(title)) },
                    leadingContent = { Icon(painterResource(icon), contentDescription = null) },
                    modifier = Modifier.clickable { onTypeSelected(type) }
                )
            }
            ListItem(
                headlineContent = { Text(stringResource(R.string.diy_import_automation)) },
                leadingContent = ComposableSingletonsNewAutomationSheetKt.importIcon,
                modifier = Modifier.clickable { onImport() }
            )
        }
    }
}
