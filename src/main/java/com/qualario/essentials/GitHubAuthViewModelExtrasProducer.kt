/*
 * Acts as a no-argument function that a view model lookup calls each time it needs creation extras
 * for a new instance.
 */
package com.qualario.essentials

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * Supplies the creation extras for a view model, falling back to the activity's defaults.
 */
class GitHubAuthViewModelExtrasProducer(
    private val extrasProducer: (() -> CreationExtras?)?,
    private val activity: ComponentActivity
) : () -> CreationExtras {
    /**
     * The producer is tried first; when it is absent or yields null, the activity's default extras
     * apply.
     */
    override fun invoke(): CreationExtras =
        extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
