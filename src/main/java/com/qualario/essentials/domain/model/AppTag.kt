/*
 * A tag the user gives a group of apps, so that a freeze tag action can freeze or unfreeze them
 * together; its id is what the action stores.
 */
package com.qualario.essentials.domain.model

import com.google.gson.annotations.SerializedName

data class AppTag(
    @SerializedName("id")
    val id: String,
    @SerializedName("name")
    val name: String
)
