/*
 * The conditions a STATE automation follows: while one holds, the automation is "in" and ran its
 * entry actions; when it stops holding, the exit actions run. Each state names its title and icon
 * (resource ids) and the details the user chose. Fields carry Gson names, because DIYRepository
 * stores states as JSON.
 */
package com.qualario.essentials.domain.diy

import com.google.gson.annotations.SerializedName
import com.qualario.essentials.R

sealed interface State {
    /** String resource id of the state's name. */
    val title: Int

    /** Drawable resource id of the state's icon. */
    val icon: Int

    /**
     * From start to end time on the [days] given as java.util.Calendar day constants (empty: every
     * day). An end before the start runs past midnight, and the day is the one the period starts.
     */
    data class TimePeriod(
        @SerializedName("startHour")
        val startHour: Int,
        @SerializedName("startMinute")
        val startMinute: Int,
        @SerializedName("endHour")
        val endHour: Int,
        @SerializedName("endMinute")
        val endMinute: Int,
        @SerializedName("days")
        val days: Set<Int> = emptySet()
    ) : State {
        override val title: Int get() = R.string.diy_state_time_period
        override val icon: Int get() = R.drawable.rounded_av_timer_24
    }

    /** The battery level, in percent, lies from [minLevel] to [maxLevel], both included. */
    data class BatteryLevel(
        @SerializedName("minLevel")
        val minLevel: Int,
        @SerializedName("maxLevel")
        val maxLevel: Int
    ) : State {
        override val title: Int get() = R.string.diy_state_battery_level
        override val icon: Int get() = R.drawable.rounded_battery_android_frame_alert_24
    }

    /** An event of one of [calendarIds] (any calendar when empty) is going on now. */
    data class CalendarEvent(
        @SerializedName("calendarIds")
        val calendarIds: Set<Long> = emptySet()
    ) : State {
        override val title: Int get() = R.string.diy_state_calendar_event
        override val icon: Int get() = R.drawable.rounded_calendar_today_24
    }
}
