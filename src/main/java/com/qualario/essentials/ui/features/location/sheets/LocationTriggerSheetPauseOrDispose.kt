/*
 * Implements the pause-or-dispose result of a lifecycle resume/pause effect, holding the job it
 * must stop.
 */
package com.qualario.essentials.ui.features.location.sheets

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

import kotlinx.coroutines.Job

/** Cancels the clipboard job when the lifecycle pauses or the effect is disposed. */
class LocationTriggerSheetPauseOrDispose(
    scope: LifecycleResumePauseEffectScope,
    private val job: Job,
) : LifecyclePauseOrDisposeEffectResult {
  override fun runPauseOrOnDisposeEffect() {
    // Cancellation is cooperative, so the job stops at its next suspension point.
    job.cancel()
  }
}
