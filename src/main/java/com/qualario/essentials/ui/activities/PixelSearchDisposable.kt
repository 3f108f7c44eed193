/*
 * Builds a DisposableEffectResult whose dispose does nothing, for effects that need no cleanup.
 */
package com.qualario.essentials.ui.activities

import androidx.compose.runtime.DisposableEffectResult

internal fun SearchDisposable(): DisposableEffectResult {
    class SearchDisposable : DisposableEffectResult {
        override fun dispose() {
        }
    }
    return SearchDisposable()
}
