/*
 * The three sources an activity's icon can come from, each paired with a string resource id for
 * its label.
 */
package com.qualario.essentials.domain.model

import com.google.gson.annotations.SerializedName
import com.qualario.essentials.R

/**
 * Source of the icon used for an activity.
 */
enum class ActivityIconSource(val title: Int) {
    /**
     * SerializedName fixes the Gson name, so renaming a constant keeps stored JSON readable.
     */
    @SerializedName("ACTIVITY")
    ACTIVITY(R.string.activity_icon_source_activity),

    @SerializedName("APP")
    APP(R.string.activity_icon_source_app),

    @SerializedName("CUSTOM")
    CUSTOM(R.string.activity_icon_source_custom),
}
