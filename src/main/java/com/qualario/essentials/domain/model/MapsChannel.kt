/*
 * Holds a channel id, name and enabled flag; Gson maps each field by its declared name.
 */
package com.qualario.essentials.domain.model

import com.google.gson.annotations.SerializedName

data class MapsChannel(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String,
    @SerializedName("isEnabled") val isEnabled: Boolean = false
)
