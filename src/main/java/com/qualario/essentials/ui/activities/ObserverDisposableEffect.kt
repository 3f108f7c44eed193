/*
 * Detaches a lifecycle observer from its owner when the Compose effect returning this result is
 * disposed.
 */
package com.qualario.essentials.ui.activities

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ObserverDisposableEffect(
    val lifecycleOwner: LifecycleOwner,
    val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        // Removal matches the exact observer instance that was added earlier.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
