/*
 * Models every DIY automation step as a sealed family of actions, each giving a string resource id
 * for its title, a drawable id for its icon, a list of permission tags and a flag saying whether
 * it needs setting up before use. Actions without settings are data objects. Actions with settings
 * are data classes whose fields carry Gson @SerializedName keys, so the stored JSON keys are fixed
 * by the annotations and not by the Kotlin property names. Several actions compute their
 * permissions or icon in a getter from their own fields, so the answer follows whatever values the
 * instance holds. Permission tags are plain strings written in mixed case, such as "shizuku" and
 * "SHIZUKU", and nothing here normalises them.
 */
package com.qualario.essentials.domain.diy

import android.os.Build
import com.google.gson.annotations.SerializedName
import com.qualario.essentials.R
import com.qualario.essentials.domain.HapticFeedbackType
import com.qualario.essentials.domain.ScreenOffMethod
import com.qualario.essentials.domain.model.ActivityIconSource
import com.qualario.essentials.domain.model.HilightEffect
import com.qualario.essentials.domain.model.HilightPattern
import com.qualario.essentials.domain.model.NotificationLightingColorMode
import com.qualario.essentials.domain.model.NotificationLightingSide
import com.qualario.essentials.domain.model.NotificationLightingStyle
import com.qualario.essentials.utils.battery.ChargingMode

/**
 * Because the interface is sealed, every implementation lives in this file, and a `when` over
 * Action can be exhaustive without an else branch. Adding a new action therefore makes such `when`
 * expressions fail to compile until they handle it.
 */
sealed interface Action {
    /**
     * An Android string resource id, not display text; it must be resolved through Resources
     * before it is shown.
     */
    val title: Int
    /**
     * A drawable resource id. Most actions fix it, but SetChargingMode, SetVolume and SoundMode
     * pick it from their configured field.
     */
    val icon: Int
    /**
     * The default is an empty list, so any action that does not override this reports no
     * permission tags at all.
     */
    val permissions: List<String> get() = emptyList()
    /**
     * The default is false. Actions with user-chosen parameters override it to true.
     */
    val isConfigurable: Boolean get() = false

    // Shortcut
    data object PinApp : Action {
        /**
         * This is a data object, so there is one shared instance. Equality, hashCode and toString
         * come from the object itself rather than from any fields.
         */
        override val title: Int = R.string.diy_action_pin_app
        override val icon: Int = R.drawable.rounded_shield_lock_24
        /**
         * Tags here are lowercase, unlike the uppercase "SHIZUKU"/"ROOT" used by the Wi‑Fi and
         * cellular actions further down.
         */
        override val permissions: List<String> = listOf("shizuku", "root")
    }

    data object TakeScreenshot : Action {
        override val title: Int = R.string.diy_action_take_screenshot
        override val icon: Int = R.drawable.rounded_screenshot_region_24
        /**
         * This is the only action in the file that uses the lowercase "accessibility" tag on its
         * own. CircleToSearch uses "ACCESSIBILITY" instead.
         */
        override val permissions: List<String> = listOf("accessibility")
    }

    data object CycleSoundModes : Action {
        override val title: Int = R.string.diy_action_cycle_sound_modes
        override val icon: Int = R.drawable.rounded_volume_up_24
        /**
         * The same tag is shared by the vibrate, mute, do-not-disturb, SoundMode and DeviceEffects
         * actions.
         */
        override val permissions: List<String> = listOf("NOTIFICATION_POLICY")
    }

    data object EssentialSearch : Action {
        override val title: Int = R.string.essential_search_label
        override val icon: Int = R.drawable.rounded_search_24
    }

    data object AIAssistant : Action {
        override val title: Int = R.string.diy_action_ai_assistant
        override val icon: Int = R.drawable.google
    }

    data object HoryvoAssistant : Action {
        override val title: Int = R.string.horyvo_removed_action
        override val icon: Int = R.drawable.rounded_mic_24
    }

    data object LikeCurrentSong : Action {
        override val title: Int = R.string.diy_action_like_current_song
        override val icon: Int = R.drawable.rounded_favorite_24
    }

    data object OpenVideoCamera : Action {
        override val title: Int = R.string.diy_action_open_video_camera
        override val icon: Int = R.drawable.rounded_videocam_24
    }

    data object SplitScreen : Action {
        override val title: Int = R.string.diy_action_split_screen
        override val icon: Int = R.drawable.rounded_splitscreen_24
        /**
         * With no explicit type, this is inferred as List<String>, which matches the interface
         * property.
         */
        override val permissions = listOf("shizuku", "root")
    }

    /**
     * As a data class, two instances with the same method are equal and hash alike. Comparing
     * stored actions therefore compares their configuration, not their identity.
     */
    data class CircleToSearch(
        @SerializedName("method")
        val method: CircleToSearchMethod = CircleToSearchMethod.ACCESSIBILITY
    ) : Action {
        /**
         * A getter is re-evaluated on every read, but it returns a constant here, so it behaves
         * the same as a stored initializer.
         */
        override val title: Int get() = R.string.diy_action_circle_to_search
        override val icon: Int get() = R.drawable.rounded_search_24
        /**
         * The getter is recomputed from method on every read. ACCESSIBILITY gives
         * ["ACCESSIBILITY"] and SHIZUKU gives ["shizuku", "root"], so changing the method changes
         * the reported permissions with no extra state.
         */
        override val permissions: List<String>
            get() = when (method) {
                CircleToSearchMethod.ACCESSIBILITY -> listOf("ACCESSIBILITY")
                CircleToSearchMethod.SHIZUKU -> listOf("shizuku", "root")
            }
    }

    /**
     * Gson stores enum constants by their name, so renaming a constant would stop previously saved
     * JSON from matching it.
     */
    enum class CircleToSearchMethod {
        ACCESSIBILITY,
        SHIZUKU
    }

    /**
     * inputMethodId defaults to null, so a freshly created Keyboard action holds no input method
     * until one is configured.
     */
    data class Keyboard(
        @SerializedName("inputMethodId")
        val inputMethodId: String? = null
    ) : Action {
        override val title: Int = R.string.diy_set_keyboard_title
        override val icon: Int = R.drawable.rounded_keyboard_24
        /**
         * This needs the secure-settings tag whatever inputMethodId holds. The list does not
         * depend on the field.
         */
        override val permissions = listOf("WRITE_SECURE_SETTINGS")
        /**
         * This is one of the few configurable actions that keeps its title and icon as stored
         * initializers rather than getters. Either form returns the same constant value.
         */
        override val isConfigurable: Boolean = true
    }

    data object ToggleVibrate : Action {
        override val title: Int = R.string.diy_action_toggle_vibrate
        override val icon: Int = R.drawable.rounded_mobile_vibrate_24
        override val permissions = listOf("NOTIFICATION_POLICY")
    }

    data object ToggleMute : Action {
        override val title: Int = R.string.diy_action_toggle_mute
        override val icon: Int = R.drawable.rounded_volume_off_24
        override val permissions = listOf("NOTIFICATION_POLICY")
    }

    data object ToggleDoNotDisturb : Action {
        override val title: Int = R.string.diy_action_toggle_dnd
        override val icon: Int = R.drawable.rounded_do_not_disturb_on_24
        override val permissions = listOf("NOTIFICATION_POLICY")
    }

    /**
     * The color default 0xFF4285F4 is too large for Int, so Kotlin reads it as a Long. toInt()
     * keeps the low 32 bits, giving the negative Int -12417548, which is how packed 32-bit colors
     * appear in an Int. durationMs defaults to 3000.
     */
    data class Hilight(
        @SerializedName("pattern")
        val pattern: HilightPattern = HilightPattern.GLOW,
        @SerializedName("color")
        val color: Int = 0xFF4285F4.toInt(),
        @SerializedName("durationMs")
        val durationMs: Long = 3000L
    ) : Action {
        override val title: Int
            get() = R.string.diy_action_hilight

        override val icon: Int
            get() = R.drawable.rounded_auto_awesome_24

        /**
         * The configuration covers pattern, color and durationMs, all of which toEffect copies
         * into the HilightEffect.
         */
        override val isConfigurable: Boolean get() = true
        /**
         * Only the uppercase "SHIZUKU" tag is listed, with no "ROOT" alternative as the
         * connectivity actions have.
         */
        override val permissions: List<String> get() = listOf("SHIZUKU")

        // Gson may leave pattern null when it is missing from stored JSON
        fun toEffect() = HilightEffect(pattern ?: HilightPattern.GLOW, color, durationMs)
    }

    // Mobile Dynamics
    data object TurnOnDuo : Action {
        override val title: Int = R.string.diy_action_duo_turnon
        override val icon: Int = R.drawable.rounded_motion_play_24
    }

    data object TurnOffDuo : Action {
        override val title: Int = R.string.diy_action_duo_turnoff
        override val icon: Int = R.drawable.rounded_motion_play_24
    }

    data object ToggleDuo : Action {
        override val title: Int = R.string.diy_action_duo_toggle
        override val icon: Int = R.drawable.rounded_motion_play_24
    }

    data object TurnOnIsland : Action {
        override val title: Int = R.string.diy_action_island_turnon
        override val icon: Int = R.drawable.rounded_upcoming_24
    }

    data object TurnOffIsland : Action {
        override val title: Int = R.string.diy_action_island_turnoff
        override val icon: Int = R.drawable.rounded_upcoming_24
    }

    data object ToggleIsland : Action {
        override val title: Int = R.string.diy_action_island_toggle
        override val icon: Int = R.drawable.rounded_upcoming_24
    }

    data object TurnOnStatusGlance : Action {
        override val title: Int = R.string.diy_action_statusglance_turnon
        override val icon: Int = R.drawable.rounded_ad_units_24
    }

    data object TurnOffStatusGlance : Action {
        override val title: Int = R.string.diy_action_statusglance_turnoff
        override val icon: Int = R.drawable.rounded_ad_units_24
    }

    data object ToggleStatusGlance : Action {
        override val title: Int = R.string.diy_action_statusglance_toggle
        override val icon: Int = R.drawable.rounded_ad_units_24
    }

    /**
     * Every field has a default, so TriggerNotificationLighting() gives a STROKE style, SYSTEM
     * color mode, one pulse of 3000 and LEFT plus RIGHT glow sides. Because glowSides is a Set,
     * duplicate sides collapse to one entry.
     */
    data class TriggerNotificationLighting(
        @SerializedName("style")
        val style: NotificationLightingStyle = NotificationLightingStyle.STROKE,
        @SerializedName("colorMode")
        val colorMode: NotificationLightingColorMode = NotificationLightingColorMode.SYSTEM,
        @SerializedName("customColor")
        val customColor: Int = 0xFF6200EE.toInt(),
        @SerializedName("pulseCount")
        val pulseCount: Int = 1,
        @SerializedName("pulseDuration")
        val pulseDuration: Long = 3000L,
        @SerializedName("glowSides")
        val glowSides: Set<NotificationLightingSide> = setOf(
            NotificationLightingSide.LEFT,
            NotificationLightingSide.RIGHT
        ),
        @SerializedName("systemMode")
        val systemMode: Int = 0
    ) : Action {
        /**
         * A stored initializer works here because the value never depends on the fields.
         */
        override val isConfigurable: Boolean = true
        override val title: Int
            get() = R.string.diy_action_notification_lighting

        override val icon: Int
            get() = R.drawable.rounded_magnify_fullscreen_24

        /**
         * The getter is re-evaluated on each read, so the result depends both on style and on the
         * API level of the device running the code. For example, STROKE on API 30 gives
         * ["DRAW_OVERLAYS"], STROKE on API 33 gives ["DRAW_OVERLAYS", "ACCESSIBILITY"], and SYSTEM
         * gives ["SHIZUKU", "ROOT"] on any version.
         */
        override val permissions: List<String>
            get() = when (style) {
                NotificationLightingStyle.SYSTEM -> listOf("SHIZUKU", "ROOT")
                else -> {
                    // The fully qualified android.os.Build and the imported Build name the same
                    // class, so this compares the running SDK with Android 12 (S, API 31).
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        listOf("DRAW_OVERLAYS", "ACCESSIBILITY")
                    } else {
                        listOf("DRAW_OVERLAYS")
                    }
                }
            }
    }

    /**
     * The flashlight actions declare no permissions, so they report the interface's empty list.
     */
    data object TurnOnFlashlight : Action {
        override val title: Int = R.string.diy_action_flashlight_on
        override val icon: Int = R.drawable.round_flashlight_on_24
    }

    data object TurnOffFlashlight : Action {
        override val title: Int = R.string.diy_action_flashlight_off
        override val icon: Int = R.drawable.rounded_flashlight_on_24
    }

    data object ToggleFlashlight : Action {
        override val title: Int = R.string.diy_action_flashlight_toggle
        override val icon: Int = R.drawable.rounded_flashlight_on_24
    }

    // Connectivity
    data object TurnOnAutoBrightness : Action {
        override val title: Int = R.string.diy_action_auto_brightness_on
        override val icon: Int = R.drawable.rounded_brightness_auto_24
        /**
         * The "WRITE_SETTINGS" tag covers all three auto-brightness variants. The custom settings
         * action also maps the SYSTEM table to this tag.
         */
        override val permissions = listOf("WRITE_SETTINGS")
    }

    data object TurnOffAutoBrightness : Action {
        override val title: Int = R.string.diy_action_auto_brightness_off
        override val icon: Int = R.drawable.rounded_brightness_auto_24
        override val permissions = listOf("WRITE_SETTINGS")
    }

    data object ToggleAutoBrightness : Action {
        override val title: Int = R.string.diy_action_auto_brightness_toggle
        override val icon: Int = R.drawable.rounded_brightness_auto_24
        override val permissions = listOf("WRITE_SETTINGS")
    }

    data object TurnOnWifi : Action {
        override val title: Int = R.string.diy_action_wifi_on
        override val icon: Int = R.drawable.rounded_android_wifi_4_bar_plus_24
        /**
         * Wi‑Fi, cellular and hotspot all list both tags. Wi‑Fi and cellular spell them in
         * uppercase, while hotspot spells them in lowercase.
         */
        override val permissions = listOf("SHIZUKU", "ROOT")
    }

    data object TurnOffWifi : Action {
        override val title: Int = R.string.diy_action_wifi_off
        override val icon: Int = R.drawable.rounded_android_wifi_4_bar_plus_24
        override val permissions = listOf("SHIZUKU", "ROOT")
    }

    data object ToggleWifi : Action {
        override val title: Int = R.string.diy_action_wifi_toggle
        override val icon: Int = R.drawable.rounded_android_wifi_4_bar_plus_24
        override val permissions = listOf("SHIZUKU", "ROOT")
    }

    data object TurnOnCellularData : Action {
        override val title: Int = R.string.diy_action_cellular_on
        override val icon: Int = R.drawable.rounded_signal_cellular_alt_24
        override val permissions = listOf("SHIZUKU", "ROOT")
    }

    data object TurnOffCellularData : Action {
        override val title: Int = R.string.diy_action_cellular_off
        override val icon: Int = R.drawable.rounded_signal_cellular_alt_24
        override val permissions = listOf("SHIZUKU", "ROOT")
    }

    data object ToggleCellularData : Action {
        override val title: Int =  R.string.diy_action_cellular_toggle
        override val icon: Int = R.drawable.rounded_signal_cellular_alt_24
        override val permissions = listOf("SHIZUKU", "ROOT")
    }

    data object TurnOnHotspot : Action {
        override val title: Int = R.string.diy_action_hotspot_on
        override val icon: Int = R.drawable.rounded_wifi_tethering_24
        override val permissions = listOf("shizuku", "root")
    }

    data object TurnOffHotspot : Action {
        override val title: Int = R.string.diy_action_hotspot_off
        override val icon: Int = R.drawable.rounded_wifi_tethering_24
        override val permissions = listOf("shizuku", "root")
    }

    data object ToggleHotspot : Action{
        override val title: Int = R.string.diy_action_hotspot_toggle
        override val icon: Int = R.drawable.rounded_wifi_tethering_24
        override val permissions = listOf("shizuku", "root")
    }

    // System Actions

    data object TurnOnLowPower : Action {
        /**
         * The low-power and caffeinate actions report no permission tags.
         */
        override val title: Int = R.string.diy_action_low_power_on
        override val icon: Int = R.drawable.rounded_battery_android_frame_shield_24
    }

    data object TurnOffLowPower : Action {
        override val title: Int = R.string.diy_action_low_power_off
        override val icon: Int = R.drawable.rounded_battery_android_frame_shield_24
    }

    data object TurnOnCaffeinate : Action {
        override val title: Int = R.string.diy_action_caffeinate_on
        override val icon: Int = R.drawable.rounded_coffee_24
    }

    data object TurnOffCaffeinate : Action {
        override val title: Int = R.string.diy_action_caffeinate_off
        override val icon: Int = R.drawable.rounded_coffee_24
    }

    data object TurnOnBackGesture : Action {
        override val title: Int = R.string.diy_action_back_gesture_on
        override val icon: Int = R.drawable.rounded_arrow_back_24
        /**
         * The back gesture actions list only "SHIZUKU", with no root alternative.
         */
        override val permissions = listOf("SHIZUKU")
    }

    data object TurnOffBackGesture : Action {
        override val title: Int = R.string.diy_action_back_gesture_off
        override val icon: Int = R.drawable.rounded_arrow_back_24
        override val permissions = listOf("SHIZUKU")
    }

    data object OpenNowPlayingApp : Action {
        override val title: Int = R.string.diy_action_open_now_playing_app
        override val icon: Int = R.drawable.rounded_motion_play_24
        /**
         * "NOTIFICATION_LISTENER" appears only here in this file.
         */
        override val permissions = listOf("NOTIFICATION_LISTENER")
    }

    /**
     * packageName defaults to an empty string, so a new OpenApp holds no target until it is
     * configured. This action reports no permission tags.
     */
    data class OpenApp(
        @SerializedName("packageName")
        val packageName: String = ""
    ) : Action {
        override val title: Int get() = R.string.diy_action_open_app
        override val icon: Int get() = R.drawable.rounded_open_in_new_24
        override val isConfigurable: Boolean = true
    }

    /**
     * All of these fields are persisted, including the display label and the icon choice.
     * customIconPath defaults to an empty string.
     */
    data class OpenActivity(
        @SerializedName("packageName")
        val packageName: String = "",
        @SerializedName("className")
        val className: String = "",
        @SerializedName("label")
        val label: String = "",
        @SerializedName("requiresRoot")
        val requiresRoot: Boolean = false,
        @SerializedName("iconSource")
        val iconSource: ActivityIconSource = ActivityIconSource.ACTIVITY,
        @SerializedName("customIconPath")
        val customIconPath: String = ""
    ) : Action {
        override val title: Int get() = R.string.diy_action_open_activity
        override val icon: Int get() = R.drawable.rounded_app_registration_24
        override val isConfigurable: Boolean get() = true
        /**
         * The result is recomputed from requiresRoot: true gives ["ROOT"] and false gives an empty
         * list. Nothing else in the configuration affects permissions.
         */
        override val permissions: List<String>
            get() = if (requiresRoot) listOf("ROOT") else emptyList()
    }

    data object OpenCamera : Action {
        override val title: Int = R.string.diy_action_open_camera
        override val icon: Int = R.drawable.rounded_photo_camera_24
    }

    data object OpenQrScanner : Action {
        override val title: Int = R.string.diy_action_open_qr_scanner
        override val icon: Int = R.drawable.rounded_qr_code_24
        /**
         * Opening the camera reports no permissions, while the QR scanner requires "SHIZUKU".
         */
        override val permissions = listOf("SHIZUKU")
    }

    // Music Actions
    data object MediaPlayPause : Action {
        override val title: Int = R.string.diy_action_media_play_pause
        /**
         * The media actions report no permission tags.
         */
        override val icon: Int = R.drawable.round_play_arrow_24
    }

    data object MediaNext : Action {
        override val title: Int = R.string.diy_action_media_next
        override val icon: Int = R.drawable.rounded_skip_next_24
    }

    data object MediaPrevious : Action {
        override val title: Int = R.string.diy_action_media_previous
        override val icon: Int = R.drawable.rounded_skip_previous_24
    }

    // Sound Mode Actions
    data object HapticVibration : Action {
        /**
         * HapticVibration and ToggleMediaVolume take no settings and report no permissions.
         */
        override val title: Int = R.string.diy_action_haptic
        override val icon: Int = R.drawable.rounded_mobile_vibrate_24
    }

    data object ToggleMediaVolume : Action {
        override val title: Int = R.string.diy_action_toggle_media_volume
        override val icon: Int = R.drawable.rounded_mobile_sound_24
    }

    /**
     * seconds defaults to 5. This class does not check the range, so zero or negative values can
     * be stored as they are.
     */
    data class Wait(
        @SerializedName("seconds")
        val seconds: Int = 5
    ) : Action {
        override val title: Int get() = R.string.diy_action_wait
        override val icon: Int get() = R.drawable.rounded_timer_24
        override val isConfigurable: Boolean get() = true
    }

    /**
     * packageNames defaults to empty. The permission list is the same however many packages are
     * chosen, including none.
     */
    data class FreezeApps(
        @SerializedName("packageNames")
        val packageNames: List<String> = emptyList()
    ) : Action {
        override val title: Int get() = R.string.diy_action_freeze_apps
        override val icon: Int get() = R.drawable.rounded_mode_cool_24
        /**
         * This is a stored initializer, so each instance holds its own copy of the constant list.
         */
        override val permissions = listOf("SHIZUKU", "ROOT")
        override val isConfigurable: Boolean = true
    }

    /**
     * This mirrors FreezeApps field for field, with the same JSON key, so both actions read and
     * write package lists in the same shape.
     */
    data class UnfreezeApps(
        @SerializedName("packageNames")
        val packageNames: List<String> = emptyList()
    ) : Action {
        override val title: Int get() = R.string.diy_action_unfreeze_apps
        override val icon: Int get() = R.drawable.rounded_mode_cool_off_24
        override val permissions = listOf("SHIZUKU", "ROOT")
        override val isConfigurable: Boolean = true
    }

    /**
     * Stores the [mode] and the [tagIds] chosen by the user.
     */
    data class FreezeTag(
        @SerializedName("mode")
        val mode: String = "Freeze",
        @SerializedName("tagIds")
        val tagIds: List<String> = emptyList()
    ) : Action {
        /**
         * mode is a free String defaulting to "Freeze", not an enum, so any text is stored and
         * read back unchanged.
         */
        override val title: Int get() = R.string.diy_action_freeze_tag
        override val icon: Int get() = R.drawable.rounded_mode_cool_24
        /**
         * The tags are lowercase here, unlike FreezeApps and UnfreezeApps, which use uppercase
         * "SHIZUKU"/"ROOT".
         */
        override val permissions = listOf("shizuku", "root")
        override val isConfigurable: Boolean = true
    }

    data class SetChargingMode(
        @SerializedName("mode")
        val mode: ChargingMode = ChargingMode.ADAPTIVE
    ) : Action {
        override val title: Int get() = R.string.diy_action_set_charging_mode
        /**
         * The icon follows the configured mode on every read. This exhaustive `when` will not
         * compile if a ChargingMode constant is added without its own icon.
         */
        override val icon: Int
            get() = when (mode) {
                ChargingMode.OFF -> R.drawable.outline_battery_android_frame_bolt_24
                ChargingMode.ADAPTIVE -> R.drawable.rounded_battery_android_frame_plus_24
                ChargingMode.LIMITED -> R.drawable.rounded_battery_android_frame_shield_24
            }

        override val permissions = listOf("SHIZUKU", "ROOT")
        override val isConfigurable: Boolean = true
    }

    /**
     * level defaults to 50 and is not range-checked here. SetVolume overrides no permissions, so
     * it reports an empty list.
     */
    data class SetVolume(
        @SerializedName("channel")
        val channel: VolumeChannel = VolumeChannel.MUSIC,
        @SerializedName("level")
        val level: Int = 50
    ) : Action {
        override val title: Int get() = R.string.diy_action_set_volume
        /**
         * The icon is chosen per channel. For example, VolumeChannel.ALARM gives rounded_alarm_24,
         * and every VolumeChannel constant must appear in this `when`.
         */
        override val icon: Int get() = when (channel) {
            VolumeChannel.MUSIC -> R.drawable.rounded_music_note_24
            VolumeChannel.RING -> R.drawable.rounded_ring_volume_24
            VolumeChannel.ALARM -> R.drawable.rounded_alarm_24
            VolumeChannel.CALL -> R.drawable.rounded_call_24
            VolumeChannel.NOTIFICATION -> R.drawable.rounded_notifications_unread_24
            VolumeChannel.SYSTEM -> R.drawable.rounded_android_24
        }
        override val isConfigurable: Boolean = true
    }

    enum class VolumeChannel {
        @SerializedName("MUSIC") MUSIC,
        @SerializedName("RING") RING,
        @SerializedName("ALARM") ALARM,
        @SerializedName("CALL") CALL,
        @SerializedName("NOTIFICATION") NOTIFICATION,
        @SerializedName("SYSTEM") SYSTEM
    }

    /**
     * Both the id and the name are stored. active defaults to true, and the permissions do not
     * depend on any field.
     */
    data class SetMode(
        @SerializedName("modeId")
        val modeId: String = "",
        @SerializedName("modeName")
        val modeName: String = "",
        @SerializedName("active")
        val active: Boolean = true
    ) : Action {
        override val title: Int get() = R.string.diy_action_set_mode
        override val icon: Int get() = R.drawable.rounded_do_not_disturb_on_24
        override val permissions: List<String> get() = listOf("SHIZUKU")
        override val isConfigurable: Boolean get() = true
    }

    /**
     * dimAmount defaults to 0f and is not range-checked here.
     */
    data class DimWallpaper(
        @SerializedName("dimAmount")
        val dimAmount: Float = 0f
    ) : Action {
        override val title: Int get() = R.string.diy_action_dim_wallpaper
        override val icon: Int get() = R.drawable.rounded_mobile_screensaver_24
        override val permissions = listOf("SHIZUKU", "ROOT")
        override val isConfigurable: Boolean = true
    }

    data class ScreenOff(
        @SerializedName("method")
        val method: ScreenOffMethod = ScreenOffMethod.ACCESSIBILITY,
        @SerializedName("haptic")
        val haptic: HapticFeedbackType = HapticFeedbackType.NONE
    ) : Action {
        override val title: Int get() = R.string.diy_action_screen_off
        override val icon: Int get() = R.drawable.rounded_mobile_off_24
        /**
         * Only the INPUT method reports tags (["shizuku", "root"]). Every other method, including
         * the default ACCESSIBILITY, gives an empty list.
         */
        override val permissions: List<String>
            get() = when (method) {
                ScreenOffMethod.INPUT -> listOf("shizuku", "root")
                else -> emptyList()
            }
        override val isConfigurable: Boolean = true
    }

    /**
     * As with VolumeChannel, the annotations fix the stored JSON strings to the current constant
     * names.
     */
    enum class SoundModeType {
        @SerializedName("SOUND") SOUND,
        @SerializedName("VIBRATE") VIBRATE,
        @SerializedName("SILENT") SILENT
    }

    data class SoundMode(
        @SerializedName("mode")
        val mode: SoundModeType = SoundModeType.SOUND
    ) : Action {
        override val title: Int get() = R.string.diy_action_sound_mode
        /**
         * The icon follows the selected mode, while the permissions stay ["NOTIFICATION_POLICY"]
         * for every mode.
         */
        override val icon: Int get() = when (mode) {
            SoundModeType.SOUND -> R.drawable.rounded_volume_up_24
            SoundModeType.VIBRATE -> R.drawable.rounded_mobile_vibrate_24
            SoundModeType.SILENT -> R.drawable.rounded_volume_off_24
        }
        override val permissions = listOf("NOTIFICATION_POLICY")
        override val isConfigurable: Boolean = true
    }

    /**
     * Each setting is a pair: a changeX flag that defaults to false and a value field next to it.
     * The mode and style values are plain Strings ("On", "DEFAULT") rather than enums, so they are
     * stored exactly as given.
     */
    data class SometimesEssentials(
        // Notification Lighting
        @SerializedName("changeNotificationLighting")
        val changeNotificationLighting: Boolean = false,
        @SerializedName("notificationLightingEnabled")
        val notificationLightingEnabled: Boolean = true,

        // Flashlight Pulse
        @SerializedName("changeFlashlightPulse")
        val changeFlashlightPulse: Boolean = false,
        @SerializedName("flashlightPulseEnabled")
        val flashlightPulseEnabled: Boolean = true,

        // Battery Notification
        @SerializedName("changeBatteryNotification")
        val changeBatteryNotification: Boolean = false,
        @SerializedName("batteryNotificationEnabled")
        val batteryNotificationEnabled: Boolean = true,

        // Essentials On Display
        @SerializedName("changeEssentialsOnDisplay")
        val changeEssentialsOnDisplay: Boolean = false,
        @SerializedName("essentialsOnDisplayMode")
        val essentialsOnDisplayMode: String = "On",

        // Always On Display
        @SerializedName("changeAlwaysOnDisplay")
        val changeAlwaysOnDisplay: Boolean = false,
        @SerializedName("alwaysOnDisplayMode")
        val alwaysOnDisplayMode: String = "On",

        // Glove Mode
        @SerializedName("changeGloveMode")
        val changeGloveMode: Boolean = false,
        @SerializedName("gloveModeEnabled")
        val gloveModeEnabled: Boolean = true,

        // Lock Screen Clock Style
        @SerializedName("changeLockScreenClock")
        val changeLockScreenClock: Boolean = false,
        @SerializedName("lockScreenClockStyle")
        val lockScreenClockStyle: String = "DEFAULT",

        // Sync Sound Mode to Watch
        @SerializedName("changeSyncSoundModeWatch")
        val changeSyncSoundModeWatch: Boolean = false,
        @SerializedName("syncSoundModeWatchEnabled")
        val syncSoundModeWatchEnabled: Boolean = true,

        // Smart Pixels
        @SerializedName("changeSmartPixels")
        val changeSmartPixels: Boolean = false,
        @SerializedName("smartPixelsEnabled")
        val smartPixelsEnabled: Boolean = true
    ) : Action {
        override val title: Int get() = R.string.diy_action_sometimes_essentials
        override val icon: Int get() = R.drawable.rounded_settings_24
        override val isConfigurable: Boolean = true

        // Only the changeX flags are read here. The paired values never affect the permissions.
        override val permissions: List<String>
            get() {
                val permissions = mutableListOf<String>()
                // Any of these five flags adds a single "write_secure_settings" tag. The
                // flashlight pulse, battery notification and watch sound-sync flags add nothing.
                if (changeNotificationLighting || changeEssentialsOnDisplay || changeAlwaysOnDisplay || changeLockScreenClock || changeGloveMode) {
                    permissions.add("write_secure_settings")
                }
                // Smart pixels is checked after the secure-settings group, so when both apply the
                // order is fixed. For example, changeGloveMode = true with changeSmartPixels =
                // true gives ["write_secure_settings", "accessibility"], and all flags false gives
                // an empty list.
                if (changeSmartPixels) {
                    permissions.add("accessibility")
                }
                return permissions
            }
    }

    enum class SettingsTable {
        @SerializedName("SYSTEM") SYSTEM,
        @SerializedName("SECURE") SECURE,
        @SerializedName("GLOBAL") GLOBAL
    }

    /**
     * This is not an Action itself; it is only used as an element of CustomSettings.entries. The
     * value is kept as a String whatever type the setting has.
     */
    data class SettingsEntry(
        @SerializedName("table")
        val table: SettingsTable = SettingsTable.SYSTEM,
        @SerializedName("key")
        val key: String = "",
        @SerializedName("value")
        val value: String = ""
    )

    data class CustomSettings(
        @SerializedName("entries")
        val entries: List<SettingsEntry> = emptyList()
    ) : Action {
        override val title: Int get() = R.string.diy_action_custom_settings
        override val icon: Int get() = R.drawable.rounded_settings_24
        override val isConfigurable: Boolean = true

        /**
         * Each entry maps to one tag by table, then distinct() removes repeats and keeps
         * first-occurrence order. For example, entries in tables [SECURE, SYSTEM, GLOBAL] map to
         * [WRITE_SECURE_SETTINGS, WRITE_SETTINGS, WRITE_SECURE_SETTINGS], which becomes
         * [WRITE_SECURE_SETTINGS, WRITE_SETTINGS]. No entries gives an empty list.
         */
        override val permissions: List<String>
            get() = entries.flatMap {
                when (it.table) {
                    SettingsTable.SYSTEM -> listOf("WRITE_SETTINGS")
                    SettingsTable.SECURE, SettingsTable.GLOBAL -> listOf("WRITE_SECURE_SETTINGS")
                }
            }.distinct()
    }

    /**
     * enabled defaults to true and every effect defaults to false, so a default instance selects
     * no individual effect.
     */
    data class DeviceEffects(
        @SerializedName("enabled")
        val enabled: Boolean = true,
        @SerializedName("grayscale")
        val grayscale: Boolean = false,
        @SerializedName("suppressAmbient")
        val suppressAmbient: Boolean = false,
        @SerializedName("dimWallpaper")
        val dimWallpaper: Boolean = false,
        @SerializedName("nightMode")
        val nightMode: Boolean = false
    ) : Action {
        /**
         * This is a stored initializer rather than a getter. It is built once per instance, and
         * the value does not depend on the fields.
         */
        override val permissions: List<String> = listOf("NOTIFICATION_POLICY")
        override val isConfigurable: Boolean = true
        override val title: Int
            get() = R.string.diy_action_device_effects
        override val icon: Int
            get() = R.drawable.rounded_bed_24
    }

    data class SendNotification(
        @SerializedName("title")
        val notificationTitle: String = "",
        @SerializedName("body")
        val body: String = "",
        @SerializedName("label")
        val label: String = "",
    ) : Action {
        override val title: Int get() = R.string.diy_action_send_notification
        override val icon: Int get() = R.drawable.rounded_notifications_unread_24
        /**
         * This is the only action in the file that reports "POST_NOTIFICATIONS".
         */
        override val permissions: List<String> get() = listOf("POST_NOTIFICATIONS")
        override val isConfigurable: Boolean get() = true
    }

    // ============ Overlay Actions ============

    /**
     * Unified overlay control. Each of the three fields independently selects a
     * [com.qualario.essentials.domain.diy.Action.OverlayMode] for one overlay
     * subsystem (Duo, Island, StatusGlance). Action.OverlayMode.SKIP is the default
     * for each field.
     */
    enum class OverlayMode {
        /**
         * The stored JSON strings are pinned by these annotations. The trailing comma after TOGGLE
         * is allowed in Kotlin enum lists and adds no constant.
         */
        @SerializedName("SKIP") SKIP,
        @SerializedName("OFF") OFF,
        @SerializedName("ON") ON,
        @SerializedName("TOGGLE") TOGGLE,
    }

    /**
     * OverlayControl overrides no permissions, so it reports an empty list whichever modes are
     * chosen. This matches the single Duo, Island and StatusGlance actions, which also declare
     * none.
     */
    data class OverlayControl(
        @SerializedName("duo")
        val duo: OverlayMode = OverlayMode.SKIP,
        @SerializedName("island")
        val island: OverlayMode = OverlayMode.SKIP,
        @SerializedName("statusGlance")
        val statusGlance: OverlayMode = OverlayMode.SKIP,
    ) : Action {
        override val title: Int get() = R.string.diy_action_overlay_control
        override val icon: Int get() = R.drawable.rounded_upcoming_24
        override val isConfigurable: Boolean = true
    }

}
