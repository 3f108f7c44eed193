/*
 * The events that start a TRIGGER automation. Each trigger names its title and icon (resource
 * ids) and the details the user chose; triggers without details are data objects, so a stored
 * trigger compares equal to the event a module fires. Fields carry Gson names, because
 * DIYRepository stores triggers as JSON. Blank details mean "any": a blank SSID matches every
 * Wi-Fi network, a blank Bluetooth address every device, a blank package every app.
 */
package com.qualario.essentials.domain.diy

import com.google.gson.annotations.SerializedName
import com.qualario.essentials.R

sealed interface Trigger {
    /** String resource id of the trigger's name. */
    val title: Int

    /** Drawable resource id of the trigger's icon. */
    val icon: Int

    /**
     * At [hour]:[minute] on the [days] given as java.util.Calendar day constants (SUNDAY = 1 …
     * SATURDAY = 7); an empty set means every day.
     */
    data class Schedule(
        @SerializedName("hour")
        val hour: Int,
        @SerializedName("minute")
        val minute: Int,
        @SerializedName("days")
        val days: Set<Int> = emptySet()
    ) : Trigger {
        override val title: Int get() = R.string.diy_trigger_schedule
        override val icon: Int get() = R.drawable.rounded_alarm_24
    }

    data class BluetoothConnected(
        @SerializedName("address")
        val address: String,
        @SerializedName("deviceName")
        val deviceName: String
    ) : Trigger {
        override val title: Int get() = R.string.diy_trigger_bluetooth_connected
        override val icon: Int get() = R.drawable.rounded_bluetooth_connected_24
    }

    data class BluetoothDisconnected(
        @SerializedName("address")
        val address: String,
        @SerializedName("deviceName")
        val deviceName: String
    ) : Trigger {
        override val title: Int get() = R.string.diy_trigger_bluetooth_disconnected
        override val icon: Int get() = R.drawable.rounded_bluetooth_24
    }

    data class WifiConnected(
        @SerializedName("ssid")
        val ssid: String
    ) : Trigger {
        override val title: Int get() = R.string.diy_trigger_wifi_connected
        override val icon: Int get() = R.drawable.rounded_android_wifi_4_bar_plus_24
    }

    data class WifiDisconnected(
        @SerializedName("ssid")
        val ssid: String
    ) : Trigger {
        override val title: Int get() = R.string.diy_trigger_wifi_disconnected
        override val icon: Int get() = R.drawable.rounded_android_wifi_4_bar_plus_24
    }

    /**
     * A notification posted by [packageName] (any app when blank) whose title or text contains
     * [textContains], ignoring case (any text when blank). [appName] is kept for display only.
     */
    data class NotificationReceived(
        @SerializedName("packageName")
        val packageName: String = "",
        @SerializedName("appName")
        val appName: String = "",
        @SerializedName("textContains")
        val textContains: String = ""
    ) : Trigger {
        override val title: Int get() = R.string.diy_trigger_notification_received
        override val icon: Int get() = R.drawable.rounded_notifications_unread_24

        fun matches(packageName: String, title: String, text: String): Boolean =
            (this.packageName.isBlank() || this.packageName == packageName) &&
                (textContains.isBlank() ||
                    title.contains(textContains, ignoreCase = true) ||
                    text.contains(textContains, ignoreCase = true))
    }

    /** Entering the circle of [radius] metres around the place; the geofence id is the automation's id. */
    data class ArriveAtLocation(
        @SerializedName("latitude")
        val latitude: Double,
        @SerializedName("longitude")
        val longitude: Double,
        @SerializedName("radius")
        val radius: Float,
        @SerializedName("placeName")
        val placeName: String = ""
    ) : Trigger {
        override val title: Int get() = R.string.diy_trigger_arrive_location
        override val icon: Int get() = R.drawable.rounded_location_on_24
    }

    /** Leaving the circle of [radius] metres around the place. */
    data class LeaveLocation(
        @SerializedName("latitude")
        val latitude: Double,
        @SerializedName("longitude")
        val longitude: Double,
        @SerializedName("radius")
        val radius: Float,
        @SerializedName("placeName")
        val placeName: String = ""
    ) : Trigger {
        override val title: Int get() = R.string.diy_trigger_leave_location
        override val icon: Int get() = R.drawable.rounded_distance_24
    }

    data object ChargerConnected : Trigger {
        override val title: Int get() = R.string.diy_trigger_charger_connected
        override val icon: Int get() = R.drawable.rounded_power_24
    }

    data object AndroidAutoConnected : Trigger {
        override val title: Int get() = R.string.diy_trigger_android_auto_connected
        override val icon: Int get() = R.drawable.rounded_directions_car_24
    }

    data object AndroidAutoDisconnected : Trigger {
        override val title: Int get() = R.string.diy_trigger_android_auto_disconnected
        override val icon: Int get() = R.drawable.rounded_directions_car_24
    }

    data object DndOn : Trigger {
        override val title: Int get() = R.string.diy_trigger_dnd_on
        override val icon: Int get() = R.drawable.rounded_do_not_disturb_on_24
    }

    data object DndOff : Trigger {
        override val title: Int get() = R.string.diy_trigger_dnd_off
        override val icon: Int get() = R.drawable.rounded_notifications_unread_24
    }
}
