/*
 * Picks how Shut-Up! restores the settings after a configured app leaves: by itself after the
 * delay, or from a notification. A titled SegmentedPicker; the caller owns the selection.
 */
package com.qualario.essentials.ui.core.pickers

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.qualario.essentials.R
import com.qualario.essentials.domain.model.RestoreMode

@Composable
fun RestoreModePicker(
    selectedMode: RestoreMode,
    onModeChange: (RestoreMode) -> Unit
) {
    val automatic = stringResource(R.string.shut_up_restore_mode_automatic)
    val notification = stringResource(R.string.shut_up_restore_mode_notification)
    SegmentedPicker(
        options = RestoreMode.entries,
        selectedOption = selectedMode,
        onOptionSelected = onModeChange,
        label = { if (it == RestoreMode.AUTOMATIC) automatic else notification },
        titleRes = R.string.shut_up_restore_mode_title
    )
}
