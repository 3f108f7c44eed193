package com.qualario.essentials;

public final class R {

    public static final class layout {

        public static int screen_off_widget = 0x7f0d0506;

        public static int widget_stack = 0x7f0d0511;

        public static int widget_stack_animated = 0x7f0d0512;

        public static int widget_stack_animated_reverse = 0x7f0d0513;

        public static int widget_stack_dot = 0x7f0d0514;

        public static int widget_stack_dot_active = 0x7f0d0515;

        public static int widget_stack_page = 0x7f0d0516;

        public static int widget_stack_placeholder = 0x7f0d0517;

        public static int widget_stack_preview = 0x7f0d0518;

        private layout() {}
    }

    public static final class drawable {

        public static int rounded_pan_tool_alt_24 = 0x7f080311;

        public static int rounded_partly_cloudy_day_24 = 0x7f080312;

        public static int rounded_partly_cloudy_night_24 = 0x7f080313;

        public static int rounded_pause_24 = 0x7f080314;

        public static int rounded_pedal_bike_24 = 0x7f080315;

        public static int rounded_pentagon_24 = 0x7f080316;

        public static int rounded_percent_24 = 0x7f080317;

        public static int rounded_person_24 = 0x7f080318;

        public static int rounded_pets_24 = 0x7f080319;

        public static int rounded_phone_android_24 = 0x7f08031a;

        public static int rounded_phone_iphone_24 = 0x7f08031b;

        public static int rounded_photo_camera_24 = 0x7f08031c;

        public static int rounded_piano_24 = 0x7f08031d;

        public static int rounded_pinch_24 = 0x7f08031e;

        public static int rounded_play_arrow_24 = 0x7f08031f;

        public static int rounded_play_pause_24 = 0x7f080320;

        public static int rounded_position_bottom_left_24 = 0x7f080321;

        public static int rounded_potted_plant_24 = 0x7f080322;

        public static int rounded_power_24 = 0x7f080323;

        public static int rounded_power_input_24 = 0x7f080324;

        public static int rounded_power_settings_new_24 = 0x7f080325;

        public static int rounded_print_24 = 0x7f080326;

        public static int rounded_qr_code_24 = 0x7f080327;

        public static int rounded_radio_24 = 0x7f080328;

        public static int rounded_rainy_24 = 0x7f080329;

        public static int rounded_rainy_heavy_24 = 0x7f08032a;

        public static int rounded_rainy_light_24 = 0x7f08032b;

        public static int rounded_rainy_snow_24 = 0x7f08032c;

        public static int rounded_refresh_24 = 0x7f08032d;

        public static int rounded_release_alert_24 = 0x7f08032e;

        public static int rounded_remote_gen_24 = 0x7f08032f;

        public static int rounded_remove_24 = 0x7f080330;

        public static int rounded_restaurant_24 = 0x7f080331;

        public static int rounded_ring_volume_24 = 0x7f080332;

        public static int rounded_robot_2_24 = 0x7f080333;

        public static int rounded_rocket_launch_24 = 0x7f080334;

        public static int rounded_rotate_left_24 = 0x7f080335;

        public static int rounded_rotate_right_24 = 0x7f080336;

        public static int rounded_rounded_corner_24 = 0x7f080337;

        public static int rounded_router_24 = 0x7f080338;

        public static int rounded_save_24 = 0x7f080339;

        public static int rounded_scale_24 = 0x7f08033a;

        public static int rounded_schedule_24 = 0x7f08033b;

        public static int rounded_school_24 = 0x7f08033c;

        public static int rounded_science_24 = 0x7f08033d;

        public static int rounded_screenshot_region_24 = 0x7f08033e;

        public static int rounded_search_24 = 0x7f08033f;

        public static int rounded_search_check_2_24 = 0x7f080340;

        public static int rounded_security_24 = 0x7f080341;

        public static int rounded_self_improvement_24 = 0x7f080342;

        public static int rounded_sell_24 = 0x7f080343;

        public static int rounded_send_24 = 0x7f080344;

        public static int rounded_sensors_24 = 0x7f080345;

        public static int rounded_sentiment_satisfied_24 = 0x7f080346;

        public static int rounded_sentiment_very_satisfied_24 = 0x7f080347;

        public static int rounded_settings_24 = 0x7f080348;

        public static int rounded_settings_accessibility_24 = 0x7f080349;

        public static int rounded_settings_heart_24 = 0x7f08034a;

        public static int rounded_settings_motion_mode_24 = 0x7f08034b;

        public static int rounded_settings_remote_24 = 0x7f08034c;

        public static int rounded_share_24 = 0x7f08034d;

        public static int rounded_shield_24 = 0x7f08034e;

        public static int rounded_shield_filled_24 = 0x7f08034f;

        public static int rounded_shield_lock_24 = 0x7f080350;

        public static int rounded_shopping_cart_24 = 0x7f080351;

        public static int rounded_shutter_speed_24 = 0x7f080352;

        public static int rounded_signal_cellular_alt_24 = 0x7f080353;

        public static int rounded_sim_card_24 = 0x7f080354;

        public static int rounded_skip_next_24 = 0x7f080355;

        public static int rounded_skip_previous_24 = 0x7f080356;

        public static int rounded_slow_motion_video_24 = 0x7f080357;

        public static int rounded_smart_button_24 = 0x7f080358;

        public static int rounded_smart_display_24 = 0x7f080359;

        public static int rounded_smart_toy_24 = 0x7f08035a;

        public static int rounded_smartphone_24 = 0x7f08035b;

        public static int rounded_snooze_24 = 0x7f08035c;

        public static int rounded_snowflake_24 = 0x7f08035d;

        public static int rounded_sound_detection_loud_sound_24 = 0x7f08035e;

        public static int rounded_soundbar_24 = 0x7f08035f;

        public static int rounded_south_24 = 0x7f080360;

        public static int rounded_spa_24 = 0x7f080361;

        public static int rounded_speaker_24 = 0x7f080362;

        public static int rounded_speaker_group_24 = 0x7f080363;

        public static int rounded_splitscreen_24 = 0x7f080364;

        public static int rounded_sports_baseball_24 = 0x7f080365;

        public static int rounded_sports_basketball_24 = 0x7f080366;

        public static int rounded_sports_esports_24 = 0x7f080367;

        public static int rounded_sports_motorsports_24 = 0x7f080368;

        public static int rounded_sports_soccer_24 = 0x7f080369;

        public static int rounded_sports_tennis_24 = 0x7f08036a;

        public static int rounded_square_24 = 0x7f08036b;

        public static int rounded_stadia_controller_24 = 0x7f08036c;

        public static int rounded_stay_primary_portrait_24 = 0x7f08036d;

        public static int rounded_steps_24 = 0x7f08036e;

        public static int rounded_stop_circle_24 = 0x7f08036f;

        public static int rounded_storefront_24 = 0x7f080370;

        public static int rounded_stylus_24 = 0x7f080371;

        public static int rounded_stylus_note_24 = 0x7f080372;

        public static int rounded_sunny_24 = 0x7f080373;

        public static int rounded_swap_vert_24 = 0x7f080374;

        public static int rounded_switch_access_3_24 = 0x7f080375;

        public static int rounded_sync_24 = 0x7f080376;

        public static int rounded_tablet_24 = 0x7f080377;

        public static int rounded_tablet_android_24 = 0x7f080378;

        public static int rounded_tablet_mac_24 = 0x7f080379;

        public static int rounded_target_24 = 0x7f08037a;

        public static int rounded_task_alt_24 = 0x7f08037b;

        public static int rounded_thermometer_alert_24 = 0x7f08037c;

        public static int rounded_thermostat_24 = 0x7f08037d;

        public static int rounded_thunderstorm_24 = 0x7f08037e;

        public static int rounded_tile_small_24 = 0x7f08037f;

        public static int rounded_timelapse_24 = 0x7f080380;

        public static int rounded_timer_24 = 0x7f080381;

        public static int rounded_timer_off_24 = 0x7f080382;

        public static int rounded_toggle_on_24 = 0x7f080383;

        public static int rounded_top_panel_close_24 = 0x7f080384;

        public static int rounded_touch_app_24 = 0x7f080385;

        public static int rounded_toys_24 = 0x7f080386;

        public static int rounded_trackpad_input_24 = 0x7f080387;

        public static int rounded_train_24 = 0x7f080388;

        public static int rounded_translate_24 = 0x7f080389;

        public static int rounded_tv_24 = 0x7f08038a;

        public static int rounded_tv_gen_24 = 0x7f08038b;

        public static int rounded_tv_next_24 = 0x7f08038c;

        public static int rounded_tv_off_24 = 0x7f08038d;

        public static int rounded_two_wheeler_24 = 0x7f08038e;

        public static int rounded_upcoming_24 = 0x7f08038f;

        public static int rounded_usb_24 = 0x7f080390;

        public static int rounded_vacuum_24 = 0x7f080391;

        public static int rounded_vertical_align_bottom_24 = 0x7f080392;

        public static int rounded_vertical_align_top_24 = 0x7f080393;

        public static int rounded_videocam_24 = 0x7f080394;

        public static int rounded_videogame_asset_24 = 0x7f080395;

        public static int rounded_view_headline_24 = 0x7f080396;

        public static int rounded_view_in_ar_24 = 0x7f080397;

        public static int rounded_visibility_24 = 0x7f080398;

        public static int rounded_visibility_off_24 = 0x7f080399;

        public static int rounded_volume_down_24 = 0x7f08039a;

        public static int rounded_volume_off_24 = 0x7f08039b;

        public static int rounded_volume_up_24 = 0x7f08039c;

        public static int rounded_volunteer_activism_24 = 0x7f08039d;

        public static int rounded_vpn_key_24 = 0x7f08039e;

        public static int rounded_wallpaper_24 = 0x7f08039f;

        public static int rounded_warning_24 = 0x7f0803a0;

        public static int rounded_watch_24 = 0x7f0803a1;

        public static int rounded_watch_wake_24 = 0x7f0803a2;

        public static int rounded_water_drop_24 = 0x7f0803a3;

        public static int rounded_weather_hail_24 = 0x7f0803a4;

        public static int rounded_weather_snowy_24 = 0x7f0803a5;

        public static int rounded_web_24 = 0x7f0803a6;

        public static int rounded_web_traffic_24 = 0x7f0803a7;

        public static int rounded_widgets_24 = 0x7f0803a8;

        public static int rounded_wifi_calling_bar_3_24 = 0x7f0803a9;

        public static int rounded_wifi_tethering_24 = 0x7f0803aa;

        public static int rounded_window_open_24 = 0x7f0803ab;

        public static int rounded_work_24 = 0x7f0803ac;

        public static int router_24px = 0x7f0803ad;

        public static int router_24px_filled = 0x7f0803ae;

        public static int router_off_24px = 0x7f0803af;

        public static int qualario_com = 0x7f0803b0;

        public static int samsung = 0x7f0803b1;

        public static int sony = 0x7f0803b6;

        public static int tile_help = 0x7f0803b8;

        public static int twotone_dns_24 = 0x7f0803bb;

        public static int usb_debugging_24 = 0x7f0803bc;

        public static int vivo = 0x7f0803bd;

        public static int widget_stack_controls_background = 0x7f0803be;

        public static int widget_stack_dot = 0x7f0803bf;

        public static int widget_stack_empty_background = 0x7f0803c0;

        public static int widget_stack_handle = 0x7f0803c1;

        public static int wireless_debugging_24 = 0x7f0803c2;

        public static int xiaomi = 0x7f0803c3;

        private drawable() {}
    }

    public static final class font {

        public static int google_sans_flex = 0x7f090000;

        public static int google_sans_flex_round = 0x7f090001;

        public static int growth = 0x7f090002;

        public static int inflate_vf = 0x7f090003;

        public static int rotation_gx = 0x7f090005;

        private font() {}
    }

    public static final class id {

        public static int stack_controls = 0x7f0a0488;

        public static int stack_controls_bar = 0x7f0a0489;

        public static int stack_controls_handle = 0x7f0a048a;

        public static int stack_dots = 0x7f0a048b;

        public static int stack_edge_next = 0x7f0a048c;

        public static int stack_edge_prev = 0x7f0a048d;

        public static int stack_empty = 0x7f0a048e;

        public static int stack_flipper = 0x7f0a048f;

        public static int stack_next = 0x7f0a0490;

        public static int stack_page = 0x7f0a0491;

        public static int stack_placeholder_label = 0x7f0a0492;

        public static int stack_prev = 0x7f0a0493;

        public static int stack_root = 0x7f0a0494;

        public static int widget_container = 0x7f0a04f3;

        private id() {}
    }

    public static final class mipmap {

        public static int ic_launcher = 0x7f0f0000;

        public static int ic_launcher_black = 0x7f0f0001;

        public static int ic_launcher_black_round = 0x7f0f0002;

        public static int ic_launcher_google = 0x7f0f0003;

        public static int ic_launcher_google_round = 0x7f0f0004;

        public static int ic_launcher_gta = 0x7f0f0005;

        public static int ic_launcher_gta_round = 0x7f0f0006;

        public static int ic_launcher_legacy = 0x7f0f0007;

        public static int ic_launcher_legacy_round = 0x7f0f0008;

        public static int ic_launcher_round = 0x7f0f0009;

        private mipmap() {}
    }

    public static final class plurals {

        public static int island_hotspot_clients = 0x7f100002;

        public static int screenshot_auto_clean_notification_title = 0x7f100004;

        public static int screenshot_days = 0x7f100005;

        private plurals() {}
    }

    public static final class raw {

        public static int aboutlibraries = 0x7f110000;

        public static int aod_animation = 0x7f110001;

        public static int applock_animation = 0x7f110002;

        public static int battery_motion = 0x7f110003;

        public static int button_animation = 0x7f110004;

        public static int caffeinate_animation = 0x7f110005;

        public static int duo_motion = 0x7f110006;

        public static int flash_animation = 0x7f110007;

        public static int island_motion = 0x7f110009;

        public static int keep = 0x7f11000a;

        public static int lighting_animation = 0x7f11000b;

        public static int lock_animation = 0x7f11000c;

        public static int navigation_animation = 0x7f11000d;

        public static int night_animation = 0x7f11000e;

        public static int refresh_animation = 0x7f11000f;

        public static int scale_animation = 0x7f110010;

        public static int searchbar_motion = 0x7f110011;

        public static int shutup_animation = 0x7f110012;

        public static int smart_pixel_motion = 0x7f110013;

        public static int snooze_motion = 0x7f110014;

        public static int sound_animation = 0x7f110015;

        public static int status_animation = 0x7f110016;

        public static int update_motion = 0x7f110017;

        private raw() {}
    }

    public static final class string {

        public static int about_desc_activity_launcher = 0x7f12001b;

        public static int about_desc_adaptive_brightness = 0x7f12001c;

        public static int about_desc_aod = 0x7f12001d;

        public static int about_desc_aod_wallpaper = 0x7f12001e;

        public static int about_desc_app_functions = 0x7f12001f;

        public static int about_desc_app_lock = 0x7f120020;

        public static int about_desc_app_updates = 0x7f120021;

        public static int about_desc_app_volume = 0x7f120022;

        public static int about_desc_back_gesture = 0x7f120023;

        public static int about_desc_batteries = 0x7f120024;

        public static int about_desc_battery_notification = 0x7f120025;

        public static int about_desc_bubbles = 0x7f120026;

        public static int about_desc_button_remap = 0x7f120027;

        public static int about_desc_caffeinate = 0x7f120028;

        public static int about_desc_calendar_sync = 0x7f120029;

        public static int about_desc_call_sync = 0x7f12002a;

        public static int about_desc_call_vibrations = 0x7f12002b;

        public static int about_desc_charge_optimization = 0x7f12002c;

        public static int about_desc_color_picker = 0x7f12002d;

        public static int about_desc_complications = 0x7f12002e;

        public static int about_desc_conscious_gate = 0x7f12002f;

        public static int about_desc_daily_wallpaper = 0x7f120030;

        public static int about_desc_data_sim = 0x7f120031;

        public static int about_desc_default_launcher = 0x7f120032;

        public static int about_desc_developer_options = 0x7f120033;

        public static int about_desc_duo = 0x7f120034;

        public static int about_desc_duo_tile = 0x7f120035;

        public static int about_desc_dynamic_night_light = 0x7f120036;

        public static int about_desc_essentials_on_display = 0x7f120037;

        public static int about_desc_face_illumination = 0x7f120038;

        public static int about_desc_flashlight = 0x7f120039;

        public static int about_desc_flashlight_pulse = 0x7f12003a;

        public static int about_desc_flashlight_tile = 0x7f12003b;

        public static int about_desc_freeze = 0x7f12003c;

        public static int about_desc_haptics = 0x7f12003d;

        public static int about_desc_heads_up_notifications = 0x7f12003e;

        public static int about_desc_hilight = 0x7f12003f;

        public static int about_desc_hilight_progress = 0x7f120040;

        public static int about_desc_island = 0x7f120041;

        public static int about_desc_island_tile = 0x7f120042;

        public static int about_desc_link_actions = 0x7f120043;

        public static int about_desc_live_wallpaper = 0x7f120044;

        public static int about_desc_location_reached = 0x7f120045;

        public static int about_desc_lock_from_watch = 0x7f120046;

        public static int about_desc_lock_screen_clock = 0x7f120047;

        public static int about_desc_lockscreen_shortcuts = 0x7f120048;

        public static int about_desc_maps_power_saving = 0x7f120049;

        public static int about_desc_mobile_data_always_on = 0x7f12004a;

        public static int about_desc_mono_audio = 0x7f12004b;

        public static int about_desc_mono_audio_tile = 0x7f12004c;

        public static int about_desc_network_download_rate_limit = 0x7f12004d;

        public static int about_desc_networks = 0x7f12004e;

        public static int about_desc_nfc = 0x7f12004f;

        public static int about_desc_notification_glance = 0x7f120050;

        public static int about_desc_notification_lighting = 0x7f120051;

        public static int about_desc_notification_snoozing = 0x7f120052;

        public static int about_desc_notification_sync = 0x7f120053;

        public static int about_desc_other_customizations = 0x7f120054;

        public static int about_desc_pixel_searchbar = 0x7f120055;

        public static int about_desc_pocket_mode = 0x7f120056;

        public static int about_desc_power_battery = 0x7f120057;

        public static int about_desc_private_dns = 0x7f120058;

        public static int about_desc_quick_settings_tiles = 0x7f120059;

        public static int about_desc_refresh_rate_tile = 0x7f12005a;

        public static int about_desc_restart_systemui_tile = 0x7f12005b;

        public static int about_desc_safe_volume = 0x7f12005c;

        public static int about_desc_scale_animations_tile = 0x7f12005d;

        public static int about_desc_screen_locked_security = 0x7f12005e;

        public static int about_desc_screen_off_widget = 0x7f12005f;

        public static int about_desc_screen_refresh_rate = 0x7f120060;

        public static int about_desc_screenshots = 0x7f120061;

        public static int about_desc_sensitive_content = 0x7f120062;

        public static int about_desc_sim_names = 0x7f120063;

        public static int about_desc_smart_pixels = 0x7f120064;

        public static int about_desc_snooze_notifications = 0x7f120065;

        public static int about_desc_sound_mode_tile = 0x7f120066;

        public static int about_desc_standby_apps = 0x7f120067;

        public static int about_desc_status_glance = 0x7f120068;

        public static int about_desc_statusbar_icons = 0x7f120069;

        public static int about_desc_stay_awake = 0x7f12006a;

        public static int about_desc_sync_location_reached = 0x7f12006b;

        public static int about_desc_sync_sound_mode = 0x7f12006c;

        public static int about_desc_system_keyboard = 0x7f12006d;

        public static int about_desc_tap_to_wake = 0x7f12006e;

        public static int about_desc_text_animations = 0x7f12006f;

        public static int about_desc_ui_blur = 0x7f120070;

        public static int about_desc_usb_debugging = 0x7f120071;

        public static int about_desc_volume_steps = 0x7f120072;

        public static int about_desc_watch = 0x7f120073;

        public static int about_desc_watch_controls = 0x7f120074;

        public static int about_desc_watch_esim_install = 0x7f120075;

        public static int about_desc_watch_wireless_debugging = 0x7f120076;

        public static int about_desc_watchface = 0x7f120077;

        public static int about_desc_watermark = 0x7f120078;

        public static int about_desc_widget_stack = 0x7f120079;

        public static int about_desc_wireless_display_certification = 0x7f12007a;

        public static int about_desc_your_android = 0x7f12007b;

        public static int about_title = 0x7f12007c;

        public static int accessibility_service_description = 0x7f12007d;

        public static int accessibility_shortcut_service_1_name = 0x7f12007e;

        public static int accessibility_shortcut_service_2_name = 0x7f12007f;

        public static int accessibility_shortcut_service_3_name = 0x7f120080;

        public static int accessibility_shortcut_service_desc = 0x7f120081;

        public static int accessibility_shortcut_service_name = 0x7f120082;

        public static int acknowledgement_desc = 0x7f120083;

        public static int acknowledgement_footer = 0x7f120084;

        public static int acknowledgement_title = 0x7f120085;

        public static int acknowledgement_warning = 0x7f120086;

        public static int action_abort = 0x7f120087;

        public static int action_add = 0x7f120088;

        public static int action_add_repo = 0x7f120089;

        public static int action_add_repository = 0x7f12008a;

        public static int action_add_tag = 0x7f12008b;

        public static int action_added = 0x7f12008c;

        public static int action_ai_assistant = 0x7f12008d;

        public static int action_all_set = 0x7f12008e;

        public static int action_app_info = 0x7f12008f;

        public static int action_assign_tags = 0x7f120090;

        public static int action_auto_grant = 0x7f120091;

        public static int action_back = 0x7f120092;

        public static int action_backup_app_list = 0x7f120093;

        public static int action_cancel = 0x7f120094;

        public static int action_charging_qs_tile_options = 0x7f120095;

        public static int action_check_for_updates = 0x7f120096;

        public static int action_check_whats_new = 0x7f120097;

        public static int action_circle_to_search = 0x7f120098;

        public static int action_clear = 0x7f120099;

        public static int action_collapse = 0x7f12009a;

        public static int action_collapse_status_bar = 0x7f12009b;

        public static int action_contact = 0x7f12009c;

        public static int action_continue = 0x7f12009d;

        public static int action_copy_clipboard = 0x7f12009e;

        public static int action_create = 0x7f12009f;

        public static int action_create_shortcut = 0x7f1200a0;

        public static int action_create_tag = 0x7f1200a1;

        public static int action_cycle_sound_modes = 0x7f1200a2;

        public static int action_delete = 0x7f1200a3;

        public static int action_disable = 0x7f1200a4;

        public static int action_dismiss = 0x7f1200a5;

        public static int action_done = 0x7f1200a6;

        public static int action_download = 0x7f1200a7;

        public static int action_download_apk = 0x7f1200a8;

        public static int action_download_from_github = 0x7f1200a9;

        public static int action_edit = 0x7f1200aa;

        public static int action_edit_repo = 0x7f1200ab;

        public static int action_enable = 0x7f1200ac;

        public static int action_enable_admin = 0x7f1200ad;

        public static int action_enable_in_settings = 0x7f1200ae;

        public static int action_expand = 0x7f1200af;

        public static int action_expand_notifications = 0x7f1200b0;

        public static int action_expand_settings = 0x7f1200b1;

        public static int action_export = 0x7f1200b2;

        public static int action_export_freeze = 0x7f1200b3;

        public static int action_freeze = 0x7f1200b4;

        public static int action_freeze_all = 0x7f1200b5;

        public static int action_get_started = 0x7f1200b6;

        public static int action_got_it = 0x7f1200b7;

        public static int action_grant_access = 0x7f1200b8;

        public static int action_grant_shizuku = 0x7f1200b9;

        public static int action_help_guide = 0x7f1200ba;

        public static int action_hide_granted = 0x7f1200bb;

        public static int action_i_understand = 0x7f1200bc;

        public static int action_import = 0x7f1200bd;

        public static int action_import_freeze = 0x7f1200be;

        public static int action_install_update = 0x7f1200bf;

        public static int action_invert_selection = 0x7f1200c0;

        public static int action_let_me_in = 0x7f1200c1;

        public static int action_lets_begin = 0x7f1200c2;

        public static int action_license = 0x7f1200c3;

        public static int action_licenses_and_credits = 0x7f1200c4;

        public static int action_like_song = 0x7f1200c5;
    }
}
