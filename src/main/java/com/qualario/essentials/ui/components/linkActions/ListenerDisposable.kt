/*
 * Wraps a preference change listener as a Compose disposable result, so it is unregistered from
 * the settings repository.
 */
package com.qualario.essentials.ui.components.linkActions

import android.content.SharedPreferences

import androidx.compose.runtime.DisposableEffectResult

import com.qualario.essentials.data.repository.SettingsRepository

private class ListenerDisposable(
    private val settingsRepository: SettingsRepository,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change; otherwise the repository would
     * keep holding the listener.
     */
    override fun dispose() {
        settingsRepository.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
