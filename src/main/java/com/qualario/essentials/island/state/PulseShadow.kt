/*
 * The island's pulse shadow as the settings' pulse shadow sheet saves it: the shadow's size as a
 * fraction of the pill, how far below the pill it sits (a fraction of the pill's height), how far
 * it spreads by the end of the pulse, and how long the pulse lasts. The coordinator reads it from
 * the settings and hands it on in the island's state; the root draws it when an item peeks.
 */
package com.qualario.essentials.island.state

import com.qualario.essentials.data.repository.SettingsRepository

data class PulseShadow(
    val size: Float = 0.6f,
    val yShift: Float = 0.3f,
    val spread: Float = 2f,
    val durationMs: Int = 1_500
) {
    companion object {
        /** The saved values, with the sheet's defaults where nothing is saved. */
        fun from(settings: SettingsRepository) = PulseShadow(
            size = settings.getFloat(SettingsRepository.KEY_ISLAND_PULSE_SHADOW_SIZE, 0.6f),
            yShift = settings.getFloat(SettingsRepository.KEY_ISLAND_PULSE_SHADOW_Y_SHIFT, 0.3f),
            spread = settings.getFloat(SettingsRepository.KEY_ISLAND_PULSE_SHADOW_SPREAD, 2f),
            durationMs = settings.getFloat(SettingsRepository.KEY_ISLAND_PULSE_SHADOW_DURATION_MS, 1_500f).toInt()
        )
    }
}
