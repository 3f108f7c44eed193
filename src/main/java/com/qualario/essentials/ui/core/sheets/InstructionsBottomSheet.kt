/*
 * The general how-to sheet that shake for help shows on a screen that is not a feature's: how the
 * feature list, a feature's page and its help work. Counted by HelpSheetTracker while open.
 */
package com.qualario.essentials.ui.core.sheets

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R

@Composable
fun InstructionsBottomSheet(onDismissRequest: () -> Unit) {
    HelpSheetTracker.Track()
    EssentialsBottomSheet(onDismissRequest = onDismissRequest) {
        Text(
            text = stringResource(R.string.help_instructions_title),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 24.dp)
        )
        Text(
            text = stringResource(R.string.help_instructions_desc),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp)
        )
    }
}
