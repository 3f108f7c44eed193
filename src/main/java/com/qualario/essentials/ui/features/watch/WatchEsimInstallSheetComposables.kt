/*
 * Builds the fixed pieces of the watch eSIM install sheet as composable lambdas: the scan-QR
 * button row, the enter-code and continue labels, a literal activation-code line, and a numbered
 * list of install steps with a closing warning. Each value is a content slot that the caller
 * invokes inside its own layout. The labels come from string resources, which are resolved when
 * the lambda is composed.
 */
package com.qualario.essentials.ui.features.watch

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R

/**
 * Each lambda is stored once in this object, so callers pass the same instance instead of building
 * a new one each time.
 */
internal object WatchEsimInstallSheetComposables {
    /**
     * The RowScope receiver means this can only run inside a Row-scoped slot, such as a button's
     * content. The icon has no content description because the text beside it already names the
     * action.
     */
    val scanQrButtonContent: @Composable (RowScope.() -> Unit) = {
        Icon(
            painter = painterResource(id = R.drawable.rounded_qr_code_24),
            contentDescription = null,
            modifier = Modifier.size(24.dp)
        )
        Spacer(modifier = Modifier.width(12.dp))
        Text(
            text = stringResource(R.string.watch_esim_scan_qr),
            style = MaterialTheme.typography.titleMedium
        )
    }

    val enterCodeText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.watch_esim_enter_code))
    }

    /**
     * The backslashes stop Kotlin from reading the dollar signs as string templates, so they
     * appear on screen literally. This line is fixed text and is not localized.
     */
    val lpaCodeText: @Composable () -> Unit = {
        Text(text = "LPA:1\$smdp.example.com\$ABCD-1234")
    }

    val continueButtonContent: @Composable (RowScope.() -> Unit) = {
        Text(text = stringResource(R.string.watch_esim_continue))
    }

    /**
     * The steps take segment indices 0 to 3 and the warning takes index 4, all out of 5. Adding or
     * removing a step means updating the total of 5 and the warning's index together.
     */
    val installStepsContent: @Composable (ColumnScope.() -> Unit) = {
        // The four steps and the warning form one grouped card of five segments
        listOf(
            R.string.watch_esim_step_1,
            R.string.watch_esim_step_2,
            R.string.watch_esim_step_3,
            R.string.watch_esim_step_4,
        ).forEachIndexed { index, stepResId ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(segmentShape(index, 5))
                    .background(MaterialTheme.colorScheme.surfaceBright)
                    .padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .background(MaterialTheme.colorScheme.primaryContainer, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // The badge is 1-based, so index 0 shows "1" and index 3 shows "4".
                    Text(
                        text = "${index + 1}",
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                        style = MaterialTheme.typography.labelLarge
                    )
                }
                Text(
                    text = stringResource(stepResId),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
        Text(
            text = stringResource(R.string.watch_esim_warning),
            modifier = Modifier
                .fillMaxWidth()
                .clip(segmentShape(4, 5))
                .background(MaterialTheme.colorScheme.surfaceBright)
                .padding(16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
