/*
 * The list of features, built once when the object is first used. Each registry class in the
 * build appears exactly once (the three island option entries are three classes), with its own
 * title, description and icon; a registry class brought into the build later gets its line here.
 * Resource arguments use 0 for "none". The main screen groups allFeatures by category;
 * FeatureSettingsActivity finds a feature by its id.
 */
package com.qualario.essentials.domain.registry

import com.qualario.essentials.R
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.domain.model.SearchSetting
import com.qualario.essentials.ui.activities.YourAndroidFeature

/**
 * A Kotlin object has a single instance per process, so every caller reads the same list and the
 * same Feature instances in it. The JVM runs the initializer under the class-initialisation lock,
 * so threads that touch the registry at the same moment still build the list only once. If any
 * feature constructor below throws, the object fails to initialise, and every later access fails
 * as well rather than seeing a partial list.
 */
object FeatureRegistry {
    /**
     * listOf keeps declaration order and gives a read-only list, so this order is what iteration
     * and find see. find takes the earliest match, so if two entries shared an id, only the one
     * listed first could be found. The group comments only mark where entries sit; the category a
     * feature is grouped under is set by its own class, as BackGestureFeature passes "Input" to
     * Feature, so moving a line between groups changes only list order. Each constructor has its
     * own parameter names (lastFunctional, tagRes, categoryRes), so a new entry must follow its
     * own class's signature.
     */
    val allFeatures: List<Feature> = listOf(
        // Display
        IslandFeature(
            R.drawable.rounded_fiber_smart_record_24, R.string.feat_island_title, R.string.feat_island_desc,
            sortOrder = 0, tagRes = 0,
            searchKeywords = listOf("dynamic island", "cutout", "live activity"),
            extraTagRes = 0, searchSettings = emptyList()
        ),
        DuoFeature(
            R.drawable.rounded_motion_play_24, R.string.feat_duo_title, R.string.feat_duo_desc,
            sortOrder = 1, tagRes = 0, searchSettings = emptyList(),
            searchKeywords = listOf("overlay", "media", "battery"), extraTagRes = 0
        ),
        StatusGlanceFeature(
            R.drawable.rounded_view_headline_24, R.string.feat_status_glance_title, R.string.feat_status_glance_desc,
            sortOrder = 2, tagRes = 0, searchKeywords = listOf("glance", "status", "next event")
        ),
        StatusbarIconsFeature(
            R.drawable.rounded_signal_cellular_alt_24, R.string.feat_statusbar_icons_title,
            R.string.feat_statusbar_icons_desc, sortOrder = 3, tagRes = 0,
            searchKeywords = listOf("icons", "status bar", "hide icons"),
            searchSettings = listOf(
                SearchSetting(R.string.search_privacy_chip_title, R.string.search_privacy_chip_desc, "privacy_chip"),
                SearchSetting(R.string.search_clock_seconds_title, R.string.search_clock_seconds_desc, "clock_seconds"),
                SearchSetting(
                    R.string.search_battery_percentage_title, R.string.search_battery_percentage_desc,
                    "battery_percentage"
                ),
                SearchSetting(R.string.search_reset_icons_title, R.string.search_reset_icons_desc, "reset_icons"),
                SearchSetting(R.string.search_smart_wifi_title, R.string.search_smart_wifi_desc, "smart_wifi"),
                SearchSetting(R.string.search_smart_data_title, R.string.search_smart_data_desc, "smart_data")
            ),
            extraTagRes = 0
        ),
        SmartPixelsFeature(
            R.drawable.rounded_grain_24, R.string.feat_smart_pixels_title, R.string.feat_smart_pixels_desc,
            lastFunctional = 0, nextOrdered = 0, categoryRes = 0,
            keywords = listOf("oled", "burn-in", "battery", "pixels"),
            relatedSettings = listOf(
                SearchSetting(
                    R.string.search_smart_pixels_enable_title, R.string.search_smart_pixels_enable_desc,
                    "smart_pixels_enabled"
                ),
                SearchSetting(
                    R.string.search_smart_pixels_intensity_title, R.string.search_smart_pixels_intensity_desc,
                    "smart_pixels_intensity"
                )
            )
        ),
        PocketModeFeature(
            R.drawable.ic_pocket_mode, R.string.feat_pocket_mode_title, R.string.feat_pocket_mode_desc,
            colorRes = 0, permissionKeys = emptyList(), sortOrder = 5,
            keywords = listOf("pocket", "proximity", "accidental touches")
        ),
        MapsPowerSavingFeature(
            supportedDevicesRes = 0, titleRes = R.string.feat_maps_power_saving_title,
            descriptionRes = R.string.feat_maps_power_saving_desc, iconRes = R.drawable.rounded_map_24,
            tileLabelRes = R.string.tile_maps_power_saving,
            requirements = listOf("SHIZUKU", "NOTIFICATION_LISTENER")
        ),
        OtherCustomizationsFeature(
            R.drawable.rounded_palette_24, R.string.feat_other_customizations_title,
            R.string.feat_other_customizations_desc, colorRes = 0, sortOrder = 7
        ),
        DynamicNightLightFeature(
            R.drawable.rounded_bedtime_24, R.string.feat_dynamic_night_light_title,
            R.string.feat_dynamic_night_light_desc, lastFunctional = 0, nextOrdered = 0,
            relatedSettings = emptyList(), categoryRes = 0
        ),
        CaffeinateFeature(
            supportedDevicesRes = 0, titleRes = R.string.feat_caffeinate_title,
            descriptionRes = R.string.feat_caffeinate_desc, iconRes = R.drawable.rounded_coffee_24,
            tileLabelRes = R.string.tile_caffeinate, requirements = listOf("POST_NOTIFICATIONS"),
            searchTerms = listOf(
                SearchSetting(
                    R.string.search_caffeinate_abort_screen_off_title,
                    R.string.search_caffeinate_abort_screen_off_desc, "caffeinate_abort_screen_off"
                )
            ),
            extraButtonRes = R.string.action_open_settings
        ),

        // Island
        IslandDurationFeature(
            R.drawable.rounded_timer_24, R.string.feat_island_duration_title, R.string.feat_island_duration_desc,
            sortOrder = 0
        ),
        IslandNavigationOptionFeature(
            "Island navigation", R.drawable.round_navigation_24, R.string.feat_island_navigation_title,
            R.string.feat_island_navigation_desc, sortOrder = 1, searchSettings = emptyList()
        ),
        IslandHotspotOptionFeature(
            "Island hotspot", R.drawable.rounded_wifi_tethering_24, R.string.feat_island_hotspot_title,
            R.string.feat_island_hotspot_desc, sortOrder = 2, searchSettings = emptyList()
        ),
        IslandBriefOptionFeature(
            "Island brief", R.drawable.rounded_upcoming_24, R.string.feat_island_brief_title,
            R.string.feat_island_brief_desc, sortOrder = 3, searchSettings = emptyList()
        ),

        // Input
        ButtonRemapFeature(
            R.drawable.rounded_action_key_24, R.string.feat_button_remap_title, R.string.feat_button_remap_desc,
            lastFunctional = 0, nextOrdered = 0,
            keywords = listOf("volume buttons", "remap", "hardware keys"),
            relatedSettings = listOf(
                SearchSetting(R.string.search_remap_enable_title, R.string.search_remap_enable_desc, "remap_enabled"),
                SearchSetting(
                    R.string.search_remap_flashlight_title, R.string.search_remap_flashlight_desc, "remap_flashlight"
                ),
                SearchSetting(R.string.search_remap_haptic_title, R.string.search_remap_haptic_desc, "remap_haptic")
            ),
            categoryRes = 0
        ),
        LockScreenShortcutsFeature(
            additionalKeywords = listOf("quick affordances"), iconRes = R.drawable.rounded_mobile_lock_portrait_24,
            titleRes = R.string.feat_lockscreen_shortcuts_title, descRes = R.string.feat_lockscreen_shortcuts_desc,
            lastFunctional = 0, nextOrdered = 0, keywords = listOf("lock screen", "shortcut"),
            relatedSettings = listOf(
                SearchSetting(
                    R.string.search_lockscreen_shortcuts_enable_title,
                    R.string.search_lockscreen_shortcuts_enable_desc, "lockscreen_shortcuts_enabled"
                )
            )
        ),
        SystemKeyboardFeature(
            R.drawable.rounded_keyboard_24, R.string.feat_system_keyboard_title, R.string.feat_system_keyboard_desc,
            colorRes = 0, sortOrder = 2,
            searchSettings = listOf(
                SearchSetting(
                    R.string.search_keyboard_haptics_title, R.string.search_keyboard_haptics_desc, "keyboard_haptics"
                ),
                SearchSetting(
                    R.string.search_keyboard_height_title, R.string.search_keyboard_height_desc, "keyboard_height"
                ),
                SearchSetting(
                    R.string.search_keyboard_padding_title, R.string.search_keyboard_padding_desc, "keyboard_padding"
                )
            )
        ),
        ActivityLauncherFeature(
            searchKeywords = listOf("activity", "shortcut", "intent"), supportedDevicesRes = 0,
            titleRes = R.string.feat_activity_launcher_title, descriptionRes = R.string.feat_activity_launcher_desc,
            iconRes = R.drawable.rounded_open_in_new_24, tileLabelRes = 0
        ),
        LinkActionsFeature(
            supportedDevicesRes = 0, titleRes = R.string.feat_link_actions_title,
            descriptionRes = R.string.feat_link_actions_desc, iconRes = R.drawable.rounded_link_24, tileLabelRes = 0
        ),
        FlashlightFeature(
            R.drawable.rounded_flashlight_on_24, R.string.feat_flashlight_title, R.string.feat_flashlight_desc,
            lastFunctional = 0, nextOrdered = 0, nextGrouped = 0
        ),
        InputFeature(
            R.string.feat_input_title, R.drawable.rounded_touch_app_24, categoryRes = 0,
            descRes = R.string.feat_input_desc
        ),
        // accessibility service: back gesture widths (global and per app)
        BackGestureFeature(
            R.drawable.rounded_border_left_24, R.string.feat_back_gesture_title, R.string.feat_back_gesture_desc,
            keywords = listOf("back", "gesture", "edge", "sensitivity")
        ),

        // Sound
        AppVolumeFeature(
            additionalKeywords = listOf("mixer"), iconRes = R.drawable.rounded_volume_up_24,
            titleRes = R.string.feat_app_volume_title, descRes = R.string.feat_app_volume_desc,
            lastFunctional = 0, nextOrdered = 0, keywords = listOf("volume", "per app", "audio"),
            relatedSettings = listOf(
                SearchSetting(
                    R.string.search_app_volume_enable_title, R.string.search_app_volume_enable_desc,
                    "app_volume_enabled"
                )
            )
        ),
        ConsciousGateFeature(
            "Conscious gate", listOf("mindful", "pause", "distraction"), R.drawable.rounded_av_timer_24,
            R.string.feat_conscious_gate_title, R.string.feat_conscious_gate_desc, colorRes = 0, sortOrder = 0,
            searchSettings = emptyList()
        ),
        VolumeStepsFeature(
            additionalKeywords = listOf("granularity"), iconRes = R.drawable.rounded_steps_24,
            titleRes = R.string.feat_volume_steps_title, descRes = R.string.feat_volume_steps_desc,
            lastFunctional = 0, nextOrdered = 0, keywords = listOf("volume", "steps"),
            relatedSettings = listOf(
                SearchSetting(
                    R.string.search_volume_steps_enable_title, R.string.search_volume_steps_enable_desc,
                    "volume_steps_enabled"
                )
            )
        ),
        CallVibrationsFeature(
            R.drawable.rounded_mobile_vibrate_24, R.string.feat_call_vibrations_title,
            R.string.feat_call_vibrations_desc, sortOrder = 2, tagRes = 0,
            searchKeywords = listOf("vibration", "call", "haptic")
        ),
        DisableSafeVolumeWarningFeature(
            supportedDevicesRes = 0, titleRes = R.string.feat_safe_volume_title,
            descriptionRes = R.string.feat_safe_volume_desc, iconRes = R.drawable.rounded_hearing_24,
            tileLabelRes = 0, requirements = listOf("WRITE_SECURE_SETTINGS")
        ),
        SoundFeature(
            R.drawable.rounded_notification_sound_24, R.string.feat_sound_title, R.string.feat_sound_desc,
            lastFunctional = 0,
            relatedSettings = listOf(
                SearchSetting(
                    R.string.search_sound_mode_behavior_title, R.string.search_sound_mode_behavior_desc,
                    "sound_mode_behavior"
                ),
                SearchSetting(
                    R.string.search_sound_mode_show_slider_title, R.string.search_sound_mode_show_slider_desc,
                    "sound_mode_show_slider"
                )
            )
        ),

        // Notifications
        NotificationLightingFeature(
            supportedDevicesRes = 0, titleRes = R.string.feat_notification_lighting_title,
            descriptionRes = R.string.feat_notification_lighting_desc,
            iconRes = R.drawable.outline_circle_notifications_24,
            requirements = listOf("DRAW_OVERLAYS", "ACCESSIBILITY", "NOTIFICATION_LISTENER"),
            tileLabelRes = R.string.tile_notification_lighting,
            searchTerms = listOf(
                SearchSetting(
                    R.string.search_lighting_style_title, R.string.search_lighting_style_desc, "lighting_style"
                ),
                SearchSetting(R.string.search_skip_silent_title, R.string.search_skip_silent_desc, "skip_silent")
            ),
            extraButtonRes = R.string.action_open_settings
        ),
        FlashlightPulseFeature(
            supportedDevicesRes = 0, titleRes = R.string.feat_flashlight_pulse_title,
            descriptionRes = R.string.feat_flashlight_pulse_desc, iconRes = R.drawable.rounded_flash_on_24,
            tileLabelRes = R.string.tile_flashlight_pulse, requirements = listOf("NOTIFICATION_LISTENER"),
            searchTerms = listOf(
                SearchSetting(
                    R.string.search_flashlight_pulse_title, R.string.search_flashlight_pulse_desc,
                    "flashlight_pulse_enabled"
                ),
                SearchSetting(
                    R.string.search_only_facing_down_title, R.string.search_only_facing_down_desc,
                    "flashlight_pulse_facing_down"
                )
            ),
            extraButtonRes = R.string.action_open_settings
        ),
        SnoozeSystemNotificationsFeature(
            R.drawable.rounded_notifications_paused_24, R.string.feat_snooze_system_notifications_title,
            R.string.feat_snooze_system_notifications_desc, lastFunctional = 0, nextOrdered = 0,
            keywords = listOf("snooze", "persistent", "heads-up"), searchSettings = emptyList()
        ),
        NotificationSnoozingFeature(
            R.drawable.rounded_snooze_24, R.string.feat_notification_snoozing_title,
            R.string.feat_notification_snoozing_desc, lastFunctional = 0, nextOrdered = 0,
            keywords = listOf("snooze", "later", "remind"), categoryRes = 0
        ),
        HilightFeature(
            searchKeywords = listOf("lights", "led", "glow"), supportedDevicesRes = 0,
            titleRes = R.string.feat_hilight_title, descriptionRes = R.string.feat_hilight_desc,
            iconRes = R.drawable.rounded_auto_awesome_24, requirements = listOf("SHIZUKU", "NOTIFICATION_LISTENER"),
            tileLabelRes = 0
        ),
        // device features: the two Hilight switches
        HilightNotificationsFeature(
            searchKeywords = listOf("lights", "notifications"), supportedDevicesRes = 0,
            titleRes = R.string.feat_hilight_notifications_title, descriptionRes = R.string.feat_hilight_notifications_desc,
            iconRes = R.drawable.rounded_auto_awesome_24, requirements = listOf("SHIZUKU", "NOTIFICATION_LISTENER"),
            tileLabelRes = 0, searchTerms = emptyList()
        ),
        HilightLiveProgressFeature(
            searchKeywords = listOf("lights", "progress"), supportedDevicesRes = 0,
            titleRes = R.string.feat_hilight_progress_title, descriptionRes = R.string.feat_hilight_progress_desc,
            iconRes = R.drawable.rounded_auto_awesome_24, requirements = listOf("SHIZUKU", "NOTIFICATION_LISTENER"),
            tileLabelRes = 0, searchTerms = emptyList()
        ),
        NotificationsFeature(
            R.drawable.rounded_notification_settings_24, R.string.feat_notifications_title,
            R.string.feat_notifications_desc, colorRes = 0
        ),

        // Security
        AppLockFeature(
            R.drawable.rounded_shield_lock_24, R.string.feat_app_lock_title, R.string.feat_app_lock_desc,
            colorRes = 0, sortOrder = 0, searchSettings = emptyList(), badgeRes = 0
        ),
        ShutUpFeature(
            R.drawable.rounded_visibility_off_24, R.string.feat_shut_up_title, R.string.feat_shut_up_desc,
            colorRes = 0, sortOrder = 0, permissionKeys = listOf("WRITE_SECURE_SETTINGS", "ACCESSIBILITY"),
            badgeRes = 0
        ),
        SecurityFeature(
            R.drawable.rounded_security_24, R.string.feat_security_title, R.string.feat_security_desc, colorRes = 0,
            searchSettings = listOf(
                SearchSetting(
                    R.string.search_disable_qs_locked_title, R.string.search_disable_qs_locked_desc,
                    "disable_qs_locked"
                )
            )
        ),
        ScreenLockedSecurityFeature(
            R.drawable.rounded_mobile_lock_portrait_24, R.string.feat_screen_locked_security_title,
            R.string.feat_screen_locked_security_desc, colorRes = 0, sortOrder = 1, badgeRes = 0
        ),
        ScreenshotsFeature(
            R.drawable.rounded_screenshot_region_24, R.string.feat_screenshots_title, R.string.screenshots_desc,
            searchSettings = listOf(
                SearchSetting(
                    R.string.feat_screenshot_share_cleanup_title, R.string.feat_screenshot_share_cleanup_desc,
                    "screenshot_share_cleanup_enabled"
                ),
                SearchSetting(R.string.screenshot_auto_clean_title, R.string.screenshot_auto_clean_note, "screenshot_auto_clean_enabled")
            )
        ),
        YourAndroidFeature(
            R.string.tab_your_android, R.string.your_android_desc, R.drawable.rounded_mobile_lock_portrait_24,
            helpRes = 0, extraRes = 0
        ),

        // Power and battery
        BatteriesFeature(
            R.drawable.battery_android_frame_full_24px, R.string.feat_batteries_title, R.string.feat_batteries_desc,
            colorRes = 0, sortOrder = 0, permissionKeys = listOf("BLUETOOTH")
        ),
        PowerAndBatteryFeature(
            0, R.string.feat_power_and_battery_title, R.string.feat_power_and_battery_desc,
            R.drawable.rounded_power_24, 0, requirements = emptyList(), extraButtonRes = 0
        ),
        StandbyAppsFeature(
            R.drawable.rounded_bedtime_24, R.string.feat_standby_apps_title, R.string.feat_standby_apps_desc,
            lastFunctional = 0, nextOrdered = 0, keywords = listOf("standby bucket", "background", "battery")
        ),

        // Widgets
        WidgetStackFeature(
            keywords = listOf("widgets", "stack"), iconRes = R.drawable.rounded_widgets_24,
            titleRes = R.string.feat_widget_stack_title, summaryRes = R.string.feat_widget_stack_desc,
            colorRes = 0, sortOrder = 0, permissionKeys = emptyList()
        ),
        ScreenOffWidgetFeature(
            R.drawable.rounded_mobile_off_24, R.string.feat_screen_off_widget_title,
            R.string.feat_screen_off_widget_desc, sortOrder = 1, tagRes = 0,
            searchKeywords = listOf("lock", "screen off", "widget"), searchSettings = emptyList()
        ),

        // Widgets: search (the search bar widget and its settings)
        PixelSearchbarFeature(
            R.drawable.rounded_search_24, R.string.feat_pixel_searchbar_title, R.string.feat_pixel_searchbar_desc,
            sortOrder = 2, tagRes = 0, searchKeywords = listOf("search", "search bar", "widget", "pixel"), extraTagRes = 0
        ),

        // Networks
        SimNamesFeature(
            R.drawable.rounded_sim_card_24, R.string.feat_sim_names_title, R.string.feat_sim_names_desc,
            sortOrder = 0, tagRes = 0, searchKeywords = listOf("sim", "carrier", "dual sim")
        ),
        WirelessDisplayCertificationFeature(
            R.drawable.rounded_cast_24, R.string.feat_wireless_display_certification_title,
            R.string.feat_wireless_display_certification_desc, sortOrder = 1, tagRes = 0,
            searchKeywords = listOf("cast", "miracast", "screen mirroring")
        ),

        // Entries without a category
        QuickSettingsTilesFeature(
            R.drawable.rounded_tile_small_24, R.string.feat_qs_tiles_title, R.string.feat_qs_tiles_desc,
            lastFunctional = 0, nextOrdered = 0, keywords = listOf("tiles", "quick settings"),
            relatedSettings = listOf(
                SearchSetting(R.string.search_qs_aod_title, R.string.search_qs_aod_desc, "qs_aod"),
                SearchSetting(R.string.search_qs_blur_title, R.string.search_qs_blur_desc, "qs_blur"),
                SearchSetting(R.string.search_qs_bubbles_title, R.string.search_qs_bubbles_desc, "qs_bubbles"),
                SearchSetting(R.string.search_qs_caffeinate_title, R.string.search_qs_caffeinate_desc, "qs_caffeinate"),
                SearchSetting(R.string.search_qs_flashlight_title, R.string.search_qs_flashlight_desc, "qs_flashlight"),
                SearchSetting(R.string.search_qs_freeze_title, R.string.search_qs_freeze_desc, "qs_freeze"),
                SearchSetting(R.string.search_qs_lighting_title, R.string.search_qs_lighting_desc, "qs_lighting"),
                SearchSetting(R.string.search_qs_locked_sec_title, R.string.search_qs_locked_sec_desc, "qs_locked_sec"),
                SearchSetting(R.string.search_qs_mono_title, R.string.search_qs_mono_desc, "qs_mono"),
                SearchSetting(
                    R.string.search_qs_night_light_title, R.string.search_qs_night_light_desc, "qs_night_light"
                ),
                SearchSetting(
                    R.string.search_qs_private_dns_title, R.string.search_qs_private_dns_desc, "qs_private_dns"
                ),
                SearchSetting(R.string.search_qs_pulse_title, R.string.search_qs_pulse_desc, "qs_pulse"),
                SearchSetting(
                    R.string.search_qs_refresh_rate_title, R.string.search_qs_refresh_rate_desc, "qs_refresh_rate"
                ),
                SearchSetting(R.string.search_qs_sensitive_title, R.string.search_qs_sensitive_desc, "qs_sensitive"),
                SearchSetting(R.string.search_qs_sound_title, R.string.search_qs_sound_desc, "qs_sound"),
                SearchSetting(
                    R.string.search_qs_usb_debugging_title, R.string.search_qs_usb_debugging_desc, "qs_usb_debugging"
                ),
                SearchSetting(R.string.search_qs_wake_title, R.string.search_qs_wake_desc, "qs_wake")
            )
        ),
        FreezeFeature(
            R.drawable.rounded_mode_cool_24, R.string.feat_freeze_title, R.string.feat_freeze_desc,
            colorRes = 0, sortOrder = 0, permissionKeys = listOf("SHIZUKU", "NOTIFICATION_LISTENER"),
            searchSettings = listOf(
                SearchSetting(R.string.search_freeze_all_title, R.string.search_freeze_all_desc, "freeze_all"),
                SearchSetting(R.string.search_freeze_pick_title, R.string.search_freeze_pick_desc, "freeze_pick"),
                SearchSetting(R.string.search_freeze_delay_title, R.string.search_freeze_delay_desc, "freeze_delay"),
                SearchSetting(R.string.search_freeze_locked_title, R.string.search_freeze_locked_desc, "freeze_locked")
            )
        ),
        LiveWallpaperFeature(
            R.drawable.rounded_wallpaper_24, R.string.feat_live_wallpaper_title, R.string.feat_live_wallpaper_desc,
            colorRes = 0, sortOrder = 0
        ),
        LocationReachedFeature(
            R.drawable.rounded_location_on_24, R.string.feat_location_reached_title,
            R.string.feat_location_reached_desc, colorRes = 0, sortOrder = 0,
            permissionKeys = listOf("LOCATION", "BACKGROUND_LOCATION", "POST_NOTIFICATIONS")
        ),

        // Wallpapers and watermark
        DailyWallpaperFeature(
            R.string.feat_daily_wallpaper_title, R.drawable.rounded_wallpaper_24, categoryRes = 0,
            descRes = R.string.feat_daily_wallpaper_desc, aboutDescRes = R.string.about_desc_daily_wallpaper
        ),
        WatermarkFeature(
            R.string.feat_watermark_title, R.drawable.rounded_draw_24, categoryRes = 0,
            descRes = R.string.feat_watermark_desc, aboutDescRes = R.string.about_desc_watermark
        ),

        // Watch
        WatchFeature(
            R.drawable.rounded_watch_24, R.string.feat_watch_title, R.string.feat_watch_desc, sortOrder = 0, tagRes = 0
        ),
        CalendarSyncFeature(
            R.string.feat_calendar_sync_title, R.drawable.rounded_calendar_today_24,
            categoryRes = R.string.feat_watch_title, descRes = R.string.feat_calendar_sync_desc,
            aboutDescRes = R.string.about_desc_calendar_sync, keywords = listOf("calendar", "events", "watch")
        ),
        CallSyncFeature(
            R.string.watch_call_sync_title, R.drawable.rounded_call_24,
            categoryRes = R.string.feat_watch_title, descRes = R.string.watch_call_sync_desc,
            aboutDescRes = R.string.about_desc_call_sync, keywords = listOf("calls", "phone", "watch")
        ),
        NotificationSyncFeature(
            R.string.watch_notif_sync_title, R.drawable.rounded_notifications_unread_24,
            categoryRes = R.string.feat_watch_title, descRes = R.string.watch_notif_sync_desc,
            aboutDescRes = R.string.about_desc_notification_sync,
            keywords = listOf("notifications", "watch", "mirror")
        ),
        ComplicationsFeature(
            R.string.watch_complications_title, R.drawable.rounded_grid_view_24,
            categoryRes = R.string.feat_watch_title, descRes = R.string.watch_complications_desc,
            aboutDescRes = R.string.about_desc_complications
        ),
        LockFromWatchFeature(
            R.string.feat_lock_from_watch_title, R.drawable.rounded_lock_24,
            categoryRes = R.string.feat_watch_title, descRes = R.string.feat_lock_from_watch_desc,
            aboutDescRes = R.string.about_desc_lock_from_watch
        ),
        WatchWirelessDebuggingFeature(
            R.string.feat_watch_wireless_debugging_title, R.drawable.rounded_adb_24,
            categoryRes = R.string.feat_watch_title, descRes = R.string.feat_watch_wireless_debugging_desc,
            aboutDescRes = 0, keywords = listOf("adb", "wireless debugging", "watch")
        ),
        WatchControlsFeature(
            R.string.feat_watch_controls_title, R.drawable.rounded_settings_remote_24,
            categoryRes = R.string.feat_watch_title, descRes = R.string.feat_watch_controls_desc,
            aboutDescRes = R.string.about_desc_watch_controls
        ),
        WatchfaceFeature(
            R.string.watch_watchface_title, R.drawable.rounded_nest_clock_farsight_analog_24,
            categoryRes = R.string.feat_watch_title, descRes = R.string.watch_watchface_desc,
            aboutDescRes = R.string.about_desc_watchface
        ),
        WatchEsimInstallerFeature(
            R.string.watch_esim_install_title, R.drawable.rounded_qr_code_24,
            categoryRes = R.string.feat_watch_title, descRes = R.string.watch_esim_install_desc,
            aboutDescRes = R.string.about_desc_watch_esim_install
        ),
        SyncSoundModeFeature(
            R.string.feat_sync_sound_mode_title, R.drawable.rounded_mobile_sound_24,
            categoryRes = R.string.feat_watch_title, descRes = R.string.feat_sync_sound_mode_desc, aboutDescRes = 0
        ),
        SyncLocationReachedStatusFeature(
            R.string.feat_sync_location_reached_title, R.drawable.rounded_location_on_24,
            categoryRes = R.string.feat_watch_title, descRes = R.string.feat_sync_location_reached_desc,
            aboutDescRes = 0
        )
    )

    /** The feature whose id is exactly [id], or null. */
    fun find(id: String): Feature? = allFeatures.firstOrNull { it.id == id }
}
