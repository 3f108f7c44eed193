package com.qualario.essentials.input

/** Types of volume key press events. */
sealed class VolumePressEvent {

    /**
     * A short volume-key press.
     *
     * @property direction Which volume key was pressed (up or down).
     * @property timestamp When the press happened.
     */
    data class ShortPress(
        val direction: VolumeDirection,
        val timestamp: Long
    ) : VolumePressEvent()

    /**
     * A long-held volume-key press.
     *
     * @property direction Which volume key was held (up or down).
     * @property durationMs How long the key was held, in milliseconds.
     * @property timestamp When the press happened.
     */
    data class LongPress(
        val direction: VolumeDirection,
        val durationMs: Long,
        val timestamp: Long
    ) : VolumePressEvent()
}
