package com.qualario.essentials.island.plugins.brief

/** A connected device: its [key], a drawable [iconRes] for the row, and a battery [level]. */
data class BriefDevice(val key: String, val iconRes: Int, val level: Int)
