/*
 * Suspends while HilightController reports availability, then passes its answer through unchanged.
 */
package com.qualario.essentials.ui.features.system

import com.qualario.essentials.domain.controller.HilightController

internal suspend fun isHilightAvailable(): Boolean {
    return HilightController.isAvailable()
}
