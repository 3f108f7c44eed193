/*
 * Acts as a no-argument function that a view model lookup calls whenever it needs creation extras
 * for a new instance.
 */
package com.qualario.essentials

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * Supplies the creation extras for a view model, falling back to the activity's defaults.
 */
class AppUpdatesViewModelExtrasProducer(
    private val extrasProducer: (() -> CreationExtras?)?,
    private val activity: ComponentActivity
) : () -> CreationExtras {
    /**
     * A given producer that returns non-null wins; a missing producer or a null result uses the
     * activity defaults.
     */
    override fun invoke(): CreationExtras =
        extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
