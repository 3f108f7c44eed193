/*
 * Unregisters the given listener from developerPrefs when its effect leaves composition, which
 * ends its preference change callbacks.
 */
package com.qualario.essentials.ui.composables

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

class SetupFeaturesPrefsDisposable(
    private val developerPrefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener
) : DisposableEffectResult {
    override fun dispose() {
        developerPrefs.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
