/*
 * The modal bottom sheet every sheet of the app is built on: Material's ModalBottomSheet on the
 * surfaceContainer colour (so the surfaceBright cards inside stand out), opening straight to full
 * height unless the caller passes its own sheetState. Dismissing (swipe down, back, a tap on the
 * scrim) calls onDismissRequest; the caller removes the sheet from composition in response.
 */
package com.qualario.essentials.ui.core.sheets

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.SheetValue
import androidx.compose.material3.rememberBottomSheetState
import androidx.compose.runtime.Composable

@Composable
fun EssentialsBottomSheet(
    onDismissRequest: () -> Unit,
    sheetState: SheetState = rememberBottomSheetState(
        initialValue = SheetValue.Hidden,
        enabledValues = setOf(SheetValue.Hidden, SheetValue.Expanded)
    ),
    content: @Composable ColumnScope.() -> Unit
) {
    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.surfaceContainer,
        content = content
    )
}
