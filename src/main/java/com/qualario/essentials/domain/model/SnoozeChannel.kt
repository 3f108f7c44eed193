/*
 * A notification channel of the system that snoozing can act on: its id, its name and whether the
 * user chose it; Gson maps each field by its declared name.
 */
package com.qualario.essentials.domain.model

import com.google.gson.annotations.SerializedName

data class SnoozeChannel(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String,
    @SerializedName("isEnabled") val isEnabled: Boolean = false
)
