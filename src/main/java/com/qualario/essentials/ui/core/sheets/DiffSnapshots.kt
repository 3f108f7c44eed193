/*
 * Hands the before and after snapshots to SettingsRecorder.diff, which turns them into settings
 * entries for the recording.
 */
package com.qualario.essentials.ui.core.sheets

import com.qualario.essentials.domain.diy.Action
import com.qualario.essentials.utils.SettingsRecorder

internal suspend fun diffSnapshots(
    beforeSnapshot: Map<String, String>,
    afterSnapshot: Map<String, String>
): List<Action.SettingsEntry> {
    return SettingsRecorder.diff(beforeSnapshot, afterSnapshot)
}
