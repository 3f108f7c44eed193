/*
 * Shows a bottom sheet explaining the island's hide-status-bar option: a title, two paragraphs and
 * one full-width button. It keeps no state of its own. The caller's onDismissRequest is the only
 * way out, whether the user dismisses the sheet itself or taps the button, so the caller decides
 * when the sheet is removed.
 */
package com.qualario.essentials.ui.core.sheets

import android.view.View
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.utils.HapticUtil

@Composable
fun HideStatusBarInfoBottomSheet(
    onDismissRequest: () -> Unit
) {
    // The host view is read here during composition because the click lambda below cannot read
    // composition locals, and HapticUtil needs a view to play feedback.
    val view = LocalView.current
    
    // Passing the same callback to the sheet and to the button means the caller clears its
    // visibility flag in one place.
    EssentialsBottomSheet(
        onDismissRequest = onDismissRequest
    ) {
        // Scrolling keeps long text reachable on short screens. Since padding follows
        // verticalScroll, the 32dp bottom gap sits inside the scrolled content.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp)
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(R.string.island_hide_status_bar_title),
                style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.colorScheme.onSurface
            )
            
            Text(
                text = stringResource(R.string.island_hide_status_bar_info),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            
            Text(
                text = stringResource(R.string.island_hide_status_bar_info_static),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            
            // The haptic is played before onDismissRequest, so the feedback is started before the
            // caller takes the sheet away.
            Button(
                onClick = {
                    HapticUtil.performVirtualKeyHaptic(view)
                    onDismissRequest()
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Okay, Got it!")
            }
        }
    }
}
