/*
 * One ring of the Batteries widget preview: the level it fills to, the device icon in its centre
 * and the status badge (bolt, shield or low alert), null when there is none.
 */
package com.qualario.essentials.ui.features.battery

data class PreviewItem(
    val level: Int,
    val iconRes: Int,
    val statusIconRes: Int?
)
