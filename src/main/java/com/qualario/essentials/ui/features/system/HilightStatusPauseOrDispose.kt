/*
 * Ends a lifecycle resume/pause effect with no cleanup. On pause or disposal, it enters the scope
 * it holds, but no work runs there.
 */
package com.qualario.essentials.ui.features.system

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class HilightStatusPauseOrDispose(
    private val scope: LifecycleResumePauseEffectScope
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        scope.apply { /* no-op */ }
    }
}
