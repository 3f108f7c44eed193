/*
 * The catalogue of DIY actions the pickers offer, grouped into titled categories. Each entry is a
 * template: an action with its default settings, which the picker either runs as it is or opens
 * in its settings sheet first. The removed HoryvoAssistant action is not offered (saved
 * automations that hold it still load).
 */
package com.qualario.essentials.domain.diy

import com.qualario.essentials.R

object ActionRegistry {

    /** One group of the picker: its title (string resource id) and its action templates. */
    data class Category(
        val titleRes: Int,
        val actions: List<Action>
    )

    /** Every category in the order the picker shows them; built anew on each call. */
    fun getCategories(): List<Category> = listOf(
        Category(
            R.string.diy_category_shortcuts,
            listOf(
                Action.OpenApp(),
                Action.OpenActivity(),
                Action.OpenCamera,
                Action.OpenVideoCamera,
                Action.OpenQrScanner,
                Action.OpenNowPlayingApp,
                Action.EssentialSearch,
                Action.AIAssistant,
                Action.CircleToSearch(),
                Action.TakeScreenshot,
                Action.ScreenOff(),
                Action.PinApp,
                Action.SplitScreen,
                Action.Keyboard()
            )
        ),
        Category(
            R.string.diy_category_overlays,
            listOf(
                Action.OverlayControl(),
                Action.TurnOnDuo,
                Action.TurnOffDuo,
                Action.ToggleDuo,
                Action.TurnOnIsland,
                Action.TurnOffIsland,
                Action.ToggleIsland,
                Action.TurnOnStatusGlance,
                Action.TurnOffStatusGlance,
                Action.ToggleStatusGlance,
                Action.TriggerNotificationLighting(),
                Action.Hilight()
            )
        ),
        Category(
            R.string.diy_category_connectivity,
            listOf(
                Action.TurnOnWifi,
                Action.TurnOffWifi,
                Action.ToggleWifi,
                Action.TurnOnCellularData,
                Action.TurnOffCellularData,
                Action.ToggleCellularData,
                Action.TurnOnHotspot,
                Action.TurnOffHotspot,
                Action.ToggleHotspot
            )
        ),
        Category(
            R.string.diy_category_system,
            listOf(
                Action.TurnOnFlashlight,
                Action.TurnOffFlashlight,
                Action.ToggleFlashlight,
                Action.TurnOnAutoBrightness,
                Action.TurnOffAutoBrightness,
                Action.ToggleAutoBrightness,
                Action.TurnOnLowPower,
                Action.TurnOffLowPower,
                Action.TurnOnCaffeinate,
                Action.TurnOffCaffeinate,
                Action.TurnOnBackGesture,
                Action.TurnOffBackGesture,
                Action.DimWallpaper(),
                Action.DeviceEffects(),
                Action.SetChargingMode(),
                Action.FreezeApps(),
                Action.UnfreezeApps(),
                Action.FreezeTag(),
                Action.SometimesEssentials(),
                Action.CustomSettings(),
                Action.SendNotification(),
                Action.Wait()
            )
        ),
        Category(
            R.string.diy_category_sound,
            listOf(
                Action.SoundMode(),
                Action.CycleSoundModes,
                Action.ToggleVibrate,
                Action.ToggleMute,
                Action.ToggleDoNotDisturb,
                Action.SetMode(),
                Action.SetVolume(),
                Action.ToggleMediaVolume,
                Action.HapticVibration
            )
        ),
        Category(
            R.string.diy_category_media,
            listOf(
                Action.MediaPlayPause,
                Action.MediaNext,
                Action.MediaPrevious,
                Action.LikeCurrentSong
            )
        )
    )
}
