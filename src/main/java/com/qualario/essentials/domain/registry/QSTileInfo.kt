/*
 * One of the app's Quick Settings tiles as the screens list it: its title and icon. The tiles
 * themselves are QsTileRegistry's entries, which add the tile service that runs each one.
 */
package com.qualario.essentials.domain.registry

open class QSTileInfo(val titleRes: Int, val iconRes: Int)
