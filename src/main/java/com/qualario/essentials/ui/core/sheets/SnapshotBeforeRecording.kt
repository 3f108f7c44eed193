/*
 * Takes the settings snapshot used as the baseline when recording starts.
 */
package com.qualario.essentials.ui.core.sheets

import android.content.Context
import com.qualario.essentials.utils.SettingsRecorder

internal suspend fun snapshotBeforeRecording(context: Context): Map<String, String> {
    return SettingsRecorder.snapshot(context)
}
