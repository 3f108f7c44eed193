package com.qualario.essentials;

public final class R {
    public static final class string {
        public static int tile_default_launcher_cycle_title = 2131889368;

        public static int tile_developer_options = 2131889369;

        public static int tile_device = 2131889370;

        public static int tile_dynamic_night_light = 2131889371;

        public static int tile_essentials_on_display = 2131889372;

        public static int tile_flashlight = 2131889373;

        public static int tile_flashlight_pulse = 2131889374;

        public static int tile_haptics = 2131889375;

        public static int tile_haptics_write_failed = 2131889376;

        public static int tile_heads_up_hidden = 2131889377;

        public static int tile_heads_up_notifications = 2131889378;

        public static int tile_heads_up_shown = 2131889379;

        public static int tile_inactive = 2131889380;

        public static int tile_location_reached = 2131889381;

        public static int tile_lock = 2131889382;

        public static int tile_lockdown_mode = 2131889383;

        public static int tile_lockdown_mode_about_desc = 2131889384;

        public static int tile_lockdown_mode_desc = 2131889385;

        public static int tile_locked_security = 2131889386;

        public static int tile_maps_power_saving = 2131889387;

        public static int tile_mono_audio = 2131889388;

        public static int tile_notification_lighting = 2131889389;

        public static int tile_private_dns = 2131889390;

        public static int tile_private_dns_auto = 2131889391;

        public static int tile_private_dns_off = 2131889392;

        public static int tile_refresh_rate = 2131889393;

        public static int tile_restart_systemui = 2131889394;

        public static int tile_restart_systemui_subtitle_restart = 2131889395;

        public static int tile_scale_animations = 2131889396;

        public static int tile_sensitive_content = 2131889397;

        public static int tile_sound_mode = 2131889398;

        public static int tile_stay_awake = 2131889399;

        public static int tile_tap_to_wake = 2131889400;

        public static int tile_ui_blur = 2131889401;

        public static int tile_url_shortener = 2131889402;

        public static int tile_url_shortener_subtitle = 2131889403;

        public static int tile_usb_debugging = 2131889404;

        public static int title_snooze_durations = 2131889420;

        public static int time_day_ago = 2131889405;

        public static int time_days_ago = 2131889406;

        public static int time_hour_ago = 2131889407;

        public static int time_just_now = 2131889408;

        public static int time_min_ago = 2131889409;

        public static int time_month_ago = 2131889410;

        public static int time_months_ago = 2131889411;

        public static int time_weeks_ago = 2131889412;

        public static int time_year_ago = 2131889413;

        public static int title_battery_saver_display = 2131889414;

        public static int title_battery_saver_general = 2131889415;

        public static int title_battery_saver_location = 2131889416;

        public static int title_battery_saver_network = 2131889417;

        public static int title_battery_saver_power = 2131889418;

        public static int title_battery_saver_sound_sensors = 2131889419;

        public static int toast_bug_report_copied = 2131889421;

        public static int toast_crash_logs_cleared = 2131889422;

        public static int toast_enter_shizuku_token = 2131889423;

        public static int toast_eyedropper_failed = 2131889424;

        public static int toast_granting_permissions = 2131889425;

        public static int toast_no_crash_logs = 2131889426;

        public static int toast_onboarding_reset = 2131889427;

        public static int toast_permissions_granted = 2131889428;

        public static int toast_report_saved = 2131889429;

        public static int toast_search_history_cleared = 2131889430;

        public static int toast_update_note_reset = 2131889431;

        public static int today = 2131889432;

        public static int toggle_show_system_apps = 2131889433;

        public static int translation_action_remove_edit = 2131889436;

        public static int translation_crash_risk_toast = 2131889437;

        public static int translation_discard = 2131889438;

        public static int translation_edit_key_locale = 2131889439;

        public static int translation_edit_new = 2131889440;

        public static int translation_edit_original = 2131889441;

        public static int translation_format_error_title = 2131889442;

        public static int translation_format_warning_title = 2131889443;

        public static int translation_input_placeholder = 2131889444;

        public static int translation_insert_placeholder = 2131889445;

        public static int translation_key_label = 2131889446;

        public static int translation_login_required = 2131889447;

        public static int translation_menu_dismiss = 2131889448;

        public static int translation_menu_no_key_found = 2131889449;

        public static int translation_menu_translate = 2131889450;

        public static int translation_menu_translate_description = 2131889451;

        public static int translation_menu_translate_option = 2131889452;

        public static int translation_menu_translate_title = 2131889453;

        public static int translation_menu_view = 2131889454;

        public static int translation_review_edits = 2131889455;

        public static int translation_save_edit = 2131889456;

        public static int translation_saved_toast = 2131889457;

        public static int translation_session_edits_count = 2131889458;

        public static int translation_session_no_edits = 2131889459;

        public static int translation_sheet_key = 2131889460;

        public static int translation_sheet_title = 2131889461;

        public static int translation_source_label = 2131889462;

        public static int translation_submit = 2131889463;

        public static int translation_submit_anyway = 2131889464;

        public static int translation_submit_error = 2131889465;

        public static int translation_submit_warnings_prompt = 2131889466;

        public static int translation_submitted = 2131889467;

        public static int translation_submitting = 2131889468;

        public static int translation_target_label = 2131889469;

        public static int translation_warning_desc = 2131889470;

        public static int translation_warning_do_not_show = 2131889471;

        public static int translation_warning_point1_desc = 2131889472;

        public static int translation_warning_point1_title = 2131889473;

        public static int translation_warning_point2_desc = 2131889474;

        public static int translation_warning_point2_title = 2131889475;

        public static int translation_warning_point3_desc = 2131889476;

        public static int translation_warning_point3_title = 2131889477;

        public static int translation_warning_point4_desc = 2131889478;

        public static int translation_warning_point4_title = 2131889479;

        public static int translation_warning_title = 2131889480;

        public static int unit_minute = 2131889481;

        public static int unit_minutes = 2131889482;

        public static int unit_seconds = 2131889483;

        public static int unsupported_auth_subtitle = 2131889484;

        public static int unsupported_auth_title = 2131889485;

        public static int unsupported_cap_duo_desc = 2131889486;

        public static int unsupported_cap_duo_title = 2131889487;

        public static int unsupported_cap_flashlight_desc = 2131889488;

        public static int unsupported_cap_flashlight_title = 2131889489;

        public static int unsupported_cap_freeze_desc = 2131889490;

        public static int unsupported_cap_freeze_title = 2131889491;

        public static int unsupported_cap_hidden_desc = 2131889492;

        public static int unsupported_cap_hidden_title = 2131889493;

        public static int unsupported_cap_search_desc = 2131889494;

        public static int unsupported_cap_search_title = 2131889495;

        public static int unsupported_cap_tiles_desc = 2131889496;

        public static int unsupported_cap_tiles_title = 2131889497;

        public static int unsupported_features_cancel = 2131889498;

        public static int unsupported_features_confirm = 2131889499;

        public static int unsupported_features_warning_desc = 2131889500;

        public static int unsupported_features_warning_title = 2131889501;

        public static int unsupported_hold_to_enable = 2131889502;

        public static int unsupported_please_wait = 2131889503;

        public static int unsupported_sheet_body = 2131889504;

        public static int unsupported_sheet_title = 2131889505;

        public static int update_available_title = 2131889506;

        public static int update_channel_desc = 2131889507;

        public static int update_channel_name = 2131889508;

        public static int update_download_failed = 2131889509;

        public static int usb = 2131889510;

        public static int usb_and_wifi = 2131889511;

        public static int usb_debugging_desc = 2131889512;

        public static int usb_debugging_title = 2131889513;

        public static int usb_debugging_title_short = 2131889514;

        public static int volume_down = 2131889522;

        public static int volume_steps_enable_title = 2131889523;

        public static int volume_steps_hint = 2131889524;

        public static int volume_steps_per_press_title = 2131889525;

        public static int volume_up = 2131889526;

        public static int wallpaper_staging_api_key_desc = 2131889527;

        public static int wallpaper_staging_api_key_hint = 2131889528;

        public static int wallpaper_staging_clear = 2131889529;

        public static int wallpaper_staging_cleared_success = 2131889530;

        public static int wallpaper_staging_error = 2131889531;

        public static int wallpaper_staging_next = 2131889532;

        public static int wallpaper_staging_picked = 2131889533;

        public static int wallpaper_staging_set_api_key = 2131889534;

        public static int wallpaper_staging_stage = 2131889535;

        public static int wallpaper_staging_staged_badge = 2131889536;

        public static int wallpaper_staging_staged_success = 2131889537;

        public static int warning_pre_release = 2131889538;

        public static int warning_title = 2131889539;

        public static int watch_call_sync_desc = 2131889540;

        public static int watch_call_sync_title = 2131889541;

        public static int watch_complications_desc = 2131889542;

        public static int watch_complications_title = 2131889543;

        public static int watch_connected_status = 2131889544;

        public static int watch_controls_long_press_hint = 2131889545;

        public static int watch_controls_reorder_title = 2131889546;

        public static int watch_esim_continue = 2131889547;

        public static int watch_esim_enter_code = 2131889548;

        public static int watch_esim_error_companion_missing = 2131889549;

        public static int watch_esim_error_confirmation = 2131889550;

        public static int watch_esim_error_invalid = 2131889551;

        public static int watch_esim_install_desc = 2131889552;

        public static int watch_esim_install_title = 2131889553;

        public static int watch_esim_instructions_title = 2131889554;

        public static int watch_esim_scan_qr = 2131889555;

        public static int watch_esim_scan_unavailable = 2131889556;

        public static int watch_esim_sheet_title = 2131889557;

        public static int watch_esim_step_1 = 2131889558;

        public static int watch_esim_step_2 = 2131889559;

        public static int watch_esim_step_3 = 2131889560;

        public static int watch_esim_step_4 = 2131889561;

        public static int watch_esim_warning = 2131889562;

        public static int watch_help_description = 2131889563;

        public static int watch_help_open_play_store = 2131889564;

        public static int watch_help_title = 2131889565;

        public static int watch_install_companion_action = 2131889566;

        public static int watch_no_companion_desc = 2131889567;

        public static int watch_no_companion_title = 2131889568;

        public static int watch_notif_app_picker_select_all = 2131889569;

        public static int watch_notif_app_picker_title = 2131889570;

        public static int watch_notif_listener_not_running = 2131889571;

        public static int watch_notif_sound_carmen_nexus = 2131889572;

        public static int watch_notif_sound_desc = 2131889573;

        public static int watch_notif_sound_dock = 2131889574;

        public static int watch_notif_sound_google = 2131889575;

        public static int watch_notif_sound_notification = 2131889576;

        public static int watch_notif_sound_title = 2131889577;

        public static int watch_notif_sync_choose_apps = 2131889578;

        public static int watch_notif_sync_choose_apps_desc = 2131889579;

        public static int watch_notif_sync_desc = 2131889580;

        public static int watch_notif_sync_icons = 2131889581;

        public static int watch_notif_sync_icons_desc = 2131889582;

        public static int watch_notif_sync_media_desc = 2131889583;

        public static int watch_notif_sync_media_title = 2131889584;

        public static int watch_notif_sync_now = 2131889585;

        public static int watch_notif_sync_now_desc = 2131889586;

        public static int watch_notif_sync_silent_desc = 2131889587;

        public static int watch_notif_sync_silent_title = 2131889588;

        public static int watch_notif_sync_title = 2131889589;

        public static int watch_notif_synced_active_count = 2131889590;

        public static int watch_notif_synced_icons_count = 2131889591;

        public static int watch_unknown_name = 2131889592;

        public static int watch_update_action = 2131889593;

        public static int watch_update_required_desc = 2131889594;

        public static int watch_update_required_title = 2131889595;

        public static int watch_watchface_desc = 2131889596;

        public static int watch_watchface_title = 2131889597;

        public static int watch_wireless_debugging_command_title = 2131889598;

        public static int watch_wireless_debugging_copied = 2131889599;

        public static int watch_wireless_debugging_info_desc = 2131889600;

        public static int watch_wireless_debugging_info_title = 2131889601;

        public static int watch_wireless_debugging_ip_title = 2131889602;

        public static int watch_wireless_debugging_port_title = 2131889603;

        public static int watch_wireless_debugging_refresh = 2131889604;

        public static int watch_wireless_debugging_unavailable = 2131889605;

        public static int watch_wireless_debugging_wifi_title = 2131889606;

        public static int watchface_category_battery = 2131889607;

        public static int watchface_category_clock = 2131889608;

        public static int watchface_category_complications = 2131889609;

        public static int watchface_category_glance = 2131889610;

        public static int watchface_clock_dual_tone_desc = 2131889611;

        public static int watchface_clock_dual_tone_title = 2131889612;

        public static int watchface_clock_font_size = 2131889613;

        public static int watchface_clock_outline_desc = 2131889614;

        public static int watchface_clock_outline_thickness = 2131889615;

        public static int watchface_clock_outline_title = 2131889616;

        public static int watchface_comp_calories = 2131889617;

        public static int watchface_comp_distance = 2131889618;

        public static int watchface_comp_dynamic = 2131889619;

        public static int watchface_comp_heart_rate = 2131889620;

        public static int watchface_comp_none = 2131889621;

        public static int watchface_comp_notifications = 2131889622;

        public static int watchface_comp_now_playing = 2131889623;

        public static int watchface_comp_phone_battery = 2131889624;

        public static int watchface_comp_sound_mode = 2131889625;

        public static int watchface_comp_steps = 2131889626;

        public static int watchface_comp_travel = 2131889627;

        public static int watchface_comp_watch_battery = 2131889628;

        public static int watchface_complication_outline_desc = 2131889629;

        public static int watchface_complication_outline_title = 2131889630;

        public static int watchface_complications_on_aod_desc = 2131889631;

        public static int watchface_complications_on_aod_title = 2131889632;

        public static int watchface_glance_comp_alarm_desc = 2131889633;

        public static int watchface_glance_comp_alarm_title = 2131889634;

        public static int watchface_glance_comp_battery_alerts_desc = 2131889635;

        public static int watchface_glance_comp_battery_alerts_title = 2131889636;

        public static int watchface_glance_comp_events_desc = 2131889637;

        public static int watchface_glance_comp_events_title = 2131889638;

        public static int watchface_glance_comp_flashlight_desc = 2131889639;

        public static int watchface_glance_comp_flashlight_title = 2131889640;

        public static int watchface_glance_comp_travel_desc = 2131889641;

        public static int watchface_glance_comp_travel_title = 2131889642;

        public static int watchface_glance_complications_desc = 2131889643;

        public static int watchface_glance_complications_title = 2131889644;

        public static int watchface_hide_battery_desc = 2131889645;

        public static int watchface_hide_battery_title = 2131889646;

        public static int watchface_hide_device_icons_desc = 2131889647;

        public static int watchface_hide_device_icons_title = 2131889648;

        public static int watchface_left_complication_title = 2131889649;

        public static int watchface_promo_step3_action = 2131889650;

        public static int watchface_promo_step3_desc = 2131889651;

        public static int watchface_promo_step3_title = 2131889652;

        public static int watchface_right_complication_title = 2131889653;

        public static int watchface_show_complications_desc = 2131889654;

        public static int watchface_show_complications_title = 2131889655;

        public static int watchface_show_glance_desc = 2131889656;

        public static int watchface_show_glance_title = 2131889657;

        public static int watchface_show_glow_desc = 2131889658;

        public static int watchface_show_glow_title = 2131889659;

        public static int watermark_border_corners = 2131889660;

        public static int watermark_border_width = 2131889661;

        public static int watermark_color_section = 2131889662;

        public static int watermark_custom_text = 2131889663;

        public static int watermark_custom_text_hint = 2131889664;

        public static int watermark_date_time = 2131889665;

        public static int watermark_device_brand = 2131889666;

        public static int watermark_edit_texts = 2131889667;

        public static int watermark_exif_aperture = 2131889668;

        public static int watermark_exif_date = 2131889669;

        public static int watermark_exif_focal_length = 2131889670;

        public static int watermark_exif_iso = 2131889671;

        public static int watermark_exif_settings = 2131889672;

        public static int watermark_exif_shutter_speed = 2131889673;

        public static int watermark_font_options = 2131889674;

        public static int watermark_left_align = 2131889675;

        public static int watermark_logo_section = 2131889676;

        public static int watermark_logo_show = 2131889677;

        public static int watermark_logo_size = 2131889678;

        public static int watermark_move_to_top = 2131889679;

        public static int watermark_no_date = 2131889680;

        public static int watermark_pick_image = 2131889681;

        public static int watermark_rotate_left = 2131889682;

        public static int watermark_rotate_right = 2131889683;

        public static int watermark_save_success = 2131889684;

        public static int watermark_show_brand = 2131889685;

        public static int watermark_show_exif = 2131889686;

        public static int watermark_spacing = 2131889687;

        public static int watermark_style_frame = 2131889688;

        public static int watermark_style_overlay = 2131889689;

        public static int watermark_text_size_brand = 2131889690;

        public static int watermark_text_size_custom = 2131889691;

        public static int watermark_text_size_data = 2131889692;

        public static int welcome_back_title = 2131889693;

        public static int welcome_developer_attribution = 2131889694;

        public static int welcome_subtitle = 2131889695;

        public static int welcome_title = 2131889696;

        public static int whats_new_apps_desc = 2131889697;

        public static int whats_new_apps_title = 2131889698;

        public static int whats_new_feature_tags_title = 2131889699;

        public static int whats_new_previous_updates = 2131889700;

        public static int whats_new_specs_desc = 2131889701;

        public static int whats_new_specs_title = 2131889702;

        public static int whats_new_watchface_desc = 2131889703;

        public static int whats_new_watchface_summary = 2131889704;

        public static int whats_new_watchface_title = 2131889705;

        public static int widget_background_summary = 2131889706;

        public static int widget_background_title = 2131889707;

        public static int widget_center_items_title = 2131889708;

        public static int widget_picker_empty = 2131889709;

        public static int widget_picker_search = 2131889710;

        public static int widget_picker_size = 2131889711;

        public static int widget_picker_title = 2131889712;

        public static int widget_stack_add_to_home = 2131889713;

        public static int widget_stack_add_to_home_desc = 2131889714;

        public static int widget_stack_add_widget = 2131889715;

        public static int widget_stack_cant_nest = 2131889716;

        public static int widget_stack_controls_always = 2131889717;

        public static int widget_stack_controls_auto_hide = 2131889718;

        public static int widget_stack_controls_auto_hide_desc = 2131889719;

        public static int widget_stack_controls_edges = 2131889720;

        public static int widget_stack_controls_hidden = 2131889721;

        public static int widget_stack_count_many = 2131889722;

        public static int widget_stack_count_none = 2131889723;

        public static int widget_stack_count_one = 2131889724;

        public static int widget_stack_description = 2131889725;

        public static int widget_stack_done = 2131889726;

        public static int widget_stack_empty = 2131889727;

        public static int widget_stack_grant = 2131889728;

        public static int widget_stack_interval_off = 2131889729;

        public static int widget_stack_interval_seconds = 2131889730;

        public static int widget_stack_interval_title = 2131889731;

        public static int widget_stack_label = 2131889732;

        public static int widget_stack_loading = 2131889733;

        public static int widget_stack_max_reached = 2131889734;

        public static int widget_stack_move_down = 2131889735;

        public static int widget_stack_move_up = 2131889736;

        public static int widget_stack_next = 2131889737;

        public static int widget_stack_overlay_needed = 2131889738;

        public static int widget_stack_pin_unsupported = 2131889739;

        public static int widget_stack_previous = 2131889740;

        public static int widget_stack_remove_widget = 2131889741;

        public static int widget_stack_settings_title = 2131889742;

        public static int widget_stack_show_controls = 2131889743;

        public static int widget_stack_show_controls_handle = 2131889744;

        public static int widget_stack_unknown_widget = 2131889745;

        public static int widget_stack_unsupported = 2131889746;

        public static int widget_stack_unsupported_short = 2131889747;

        public static int widget_stack_widgets_title = 2131889748;

        public static int widget_stack_your_stacks = 2131889749;

        public static int wifi = 2131889750;

        public static int wireless_debugging_desc = 2131889751;

        public static int wireless_debugging_title = 2131889752;

        public static int wireless_debugging_title_short = 2131889753;

        public static int yesterday = 2131889754;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Essentials = 2131952381;

        public static int Theme_Essentials_FullScreenAlarm = 2131952382;

        public static int Theme_Essentials_Splash = 2131952383;

        public static int Theme_Essentials_Translucent = 2131952384;

        public static int Theme_Essentials_WallpaperTranslucent = 2131952385;

        private style() {
        }
    }

    public static final class xml {
        public static int accessibility_service_config = 2132082688;

        public static int accessibility_shortcut_service_config = 2132082689;

        public static int app_metadata = 2132082690;

        public static int backup_rules = 2132082691;

        public static int batteries_widget_info = 2132082692;

        public static int data_extraction_rules = 2132082693;

        public static int device_admin_rules = 2132082694;

        public static int favorites_widget_info = 2132082695;

        public static int file_paths = 2132082696;

        public static int live_wallpaper_info = 2132082697;

        public static int locales_config = 2132082698;

        public static int method = 2132082704;

        public static int pixel_searchbar_widget_info = 2132082705;

        public static int qs_tiles_widget_info = 2132082706;

        public static int recognition_service = 2132082707;

        public static int screen_off_widget_info = 2132082708;

        public static int shortcuts = 2132082709;

        public static int split_screen_shortcut_service_config = 2132082710;

        public static int voice_interaction_service = 2132082711;

        public static int widget_stack_info = 2132082712;

        private xml() {
        }
    }
}
