/*
 * One Quick Settings tile of this app as its manifest declares it: the tile service's class name,
 * its label and its icon. The label's string resource is also the tile's id on the tiles screen.
 */
package com.qualario.essentials.domain.registry

data class QSTileInfo(
    val titleRes: Int,
    val iconRes: Int,
    val serviceClass: String
)
