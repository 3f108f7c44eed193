/*
 * One saved destination of "location reached": its name, where it is, how near counts as arrived,
 * when it was last reached (null for never), the drawable (by name) its card shows and whether its
 * tracking is paused. Gson keeps the list of them in the app's settings.
 */
package com.qualario.essentials.domain.model

data class LocationAlarm(
    val id: String,
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val radiusMeters: Float = 300f,
    val lastTravelled: Long? = null,
    val iconResName: String = "round_navigation_24",
    val isPaused: Boolean = false
)
