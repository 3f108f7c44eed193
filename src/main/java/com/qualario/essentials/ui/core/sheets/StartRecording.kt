/*
 * Begins a recording by taking the baseline settings snapshot on the IO dispatcher, then storing
 * it and marking the state as recording.
 */
package com.qualario.essentials.ui.core.sheets

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun startRecording(
    context: Context,
    beforeSnapshotDelegate: MutableState<Map<String, String>>,
    recordingStateDelegate: MutableState<RecordingState>
) {
    val before = withContext(Dispatchers.IO) { snapshotBeforeRecording(context) }
    // The baseline is stored before the state changes, so a recording state means a baseline is
    // already saved.
    beforeSnapshotDelegate.value = before
    recordingStateDelegate.value = RecordingState.RECORDING
}
