/*
 * The charging modes the set-charging-mode action picks from: plain charging (OFF, no
 * optimisation), adaptive charging, and charging limited to a maximum level.
 */
package com.qualario.essentials.utils.battery

enum class ChargingMode {
    OFF,
    ADAPTIVE,
    LIMITED
}
