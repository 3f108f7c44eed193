/*
 * Removes the setup features screen's lifecycle observer from its owner when the effect is
 * disposed, the same way FreezeGridLifecycleDisposable does.
 */
package com.qualario.essentials.ui.composables

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class SetupFeaturesLifecycleDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
