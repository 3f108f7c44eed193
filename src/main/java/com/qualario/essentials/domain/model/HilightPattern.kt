/*
 * The light patterns the Hilight lights can play. Stored by name in saved actions.
 */
package com.qualario.essentials.domain.model

enum class HilightPattern {
    /** A steady glow that fades in and out once. */
    GLOW
}
