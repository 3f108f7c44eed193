/*
 * The sheet shown before translation mode is turned on: a title and a short explanation, the four
 * warning points and two buttons (the slots of ComposableSingletons_TranslationWarningBottomSheetKt).
 * Cancel leaves translation mode off; "I understand" turns it on (TranslationManager keeps it
 * across restarts). Either button, like any other dismissal, ends in onDismissRequest, on which the
 * caller removes the sheet.
 */
package com.qualario.essentials.translation.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.translation.TranslationManager
import com.qualario.essentials.ui.core.containers.RoundedCardContainer
import com.qualario.essentials.ui.core.sheets.EssentialsBottomSheet
import com.qualario.essentials.utils.HapticUtil

private val Slots = ComposableSingletons_TranslationWarningBottomSheetKt

@Composable
fun TranslationWarningBottomSheet(onDismissRequest: () -> Unit) {
    val context = LocalContext.current
    val view = LocalView.current
    EssentialsBottomSheet(onDismissRequest = onDismissRequest) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text(
                text = stringResource(R.string.translation_warning_title),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = stringResource(R.string.translation_warning_desc),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            RoundedCardContainer(content = Slots.warningPoints)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End)
            ) {
                OutlinedButton(
                    onClick = {
                        HapticUtil.performUIHaptic(view)
                        onDismissRequest()
                    },
                    content = Slots.cancelButtonContent
                )
                Button(
                    onClick = {
                        HapticUtil.performUIHaptic(view)
                        TranslationManager.setTranslationModeEnabled(context, true)
                        onDismissRequest()
                    },
                    content = Slots.understandButtonContent
                )
            }
        }
    }
}
