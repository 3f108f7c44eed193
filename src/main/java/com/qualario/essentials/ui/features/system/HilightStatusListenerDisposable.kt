/*
 * Ends a Compose effect by unregistering the Shizuku binder-received listener it was given when it
 * leaves composition.
 */
package com.qualario.essentials.ui.features.system

import androidx.compose.runtime.DisposableEffectResult
import rikka.shizuku.Shizuku

class HilightStatusListenerDisposable(
    private val listener: Shizuku.OnBinderReceivedListener
) : DisposableEffectResult {
    override fun dispose() {
        Shizuku.removeBinderReceivedListener(listener)
    }
}
