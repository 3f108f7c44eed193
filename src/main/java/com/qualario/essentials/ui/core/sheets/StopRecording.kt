/*
 * Ends a recording: on the IO dispatcher it snapshots settings and diffs them against the stored
 * baseline, merges the new entries into the caller's list, then sets the state back to idle.
 */
package com.qualario.essentials.ui.core.sheets

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.qualario.essentials.domain.diy.Action
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun stopRecording(
    entries: SnapshotStateList<Action.SettingsEntry>,
    context: Context,
    beforeSnapshotDelegate: MutableState<Map<String, String>>,
    recordingStateDelegate: MutableState<RecordingState>
) {
    val after = withContext(Dispatchers.IO) { snapshotAfterRecording(context) }
    val newEntries = withContext(Dispatchers.IO) { diffSnapshots(beforeSnapshotDelegate.value, after) }

    // Merge: replace existing (table, key), or append new while under 20 entries
    newEntries.forEach { newEntry ->
        val origSize = entries.size
        val existing = entries.indexOfFirst {
            it.table == newEntry.table && it.key == newEntry.key
        }
        // Size is read again for each entry, so at 20 or more only updates happen; with 19
        // entries, one new key is appended to make 20, and any later new keys are dropped.
        if (origSize >= 20) {
            if (existing != -1) entries[existing] = newEntry
        } else if (existing != -1) {
            entries[existing] = newEntry
        } else {
            entries.add(newEntry)
        }
    }

    recordingStateDelegate.value = RecordingState.IDLE
}
