/*
 * Takes the settings snapshot compared against the baseline when recording stops.
 */
package com.qualario.essentials.ui.core.sheets

import android.content.Context
import com.qualario.essentials.utils.SettingsRecorder

internal suspend fun snapshotAfterRecording(context: Context): Map<String, String> {
    return SettingsRecorder.snapshot(context)
}
