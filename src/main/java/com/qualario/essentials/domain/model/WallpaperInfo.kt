/*
 * One photo of the wallpaper source, as the staging screen shows it and as tomorrow's wallpaper is
 * stored in the staging repository (tomorrow.json, written with Gson).
 */
package com.qualario.essentials.domain.model

data class WallpaperInfo(
    val id: String,
    /** The photo in a size fit for a phone wallpaper. */
    val imageUrl: String,
    val author: String,
    /** The photo's page at the source, for its credit. */
    val pageUrl: String
)
