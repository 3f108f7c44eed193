/*
 * Time formatting for the screens: a past moment as a relative phrase ("5 minutes ago",
 * "yesterday") in the device's language.
 */
package com.qualario.essentials.utils

import android.content.Context
import android.text.format.DateUtils

object TimeUtil {
    fun formatRelativeDate(millis: Long, context: Context): String =
        DateUtils.getRelativeTimeSpanString(millis, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString()
}
