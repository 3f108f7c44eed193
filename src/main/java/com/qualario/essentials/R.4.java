package com.qualario.essentials;

public final class R {
  public static final class string {
    public static int search_only_facing_down_title=0x7f120b4b;

    public static int search_placeholder=0x7f120b4c;

    public static int search_privacy_chip_desc=0x7f120b4d;

    public static int search_privacy_chip_title=0x7f120b4e;

    public static int search_qs_aod_desc=0x7f120b4f;

    public static int search_qs_aod_title=0x7f120b50;

    public static int search_qs_blur_desc=0x7f120b51;

    public static int search_qs_blur_title=0x7f120b52;

    public static int search_qs_bubbles_desc=0x7f120b53;

    public static int search_qs_bubbles_title=0x7f120b54;

    public static int search_qs_caffeinate_desc=0x7f120b55;

    public static int search_qs_caffeinate_title=0x7f120b56;

    public static int search_qs_flashlight_desc=0x7f120b57;

    public static int search_qs_flashlight_title=0x7f120b58;

    public static int search_qs_freeze_desc=0x7f120b59;

    public static int search_qs_freeze_title=0x7f120b5a;

    public static int search_qs_lighting_desc=0x7f120b5b;

    public static int search_qs_lighting_title=0x7f120b5c;

    public static int search_qs_locked_sec_desc=0x7f120b5d;

    public static int search_qs_locked_sec_title=0x7f120b5e;

    public static int search_qs_mono_desc=0x7f120b5f;

    public static int search_qs_mono_title=0x7f120b60;

    public static int search_qs_night_light_desc=0x7f120b61;

    public static int search_qs_night_light_title=0x7f120b62;

    public static int search_qs_private_dns_desc=0x7f120b63;

    public static int search_qs_private_dns_title=0x7f120b64;

    public static int search_qs_pulse_desc=0x7f120b65;

    public static int search_qs_pulse_title=0x7f120b66;

    public static int search_qs_refresh_rate_desc=0x7f120b67;

    public static int search_qs_refresh_rate_title=0x7f120b68;

    public static int search_qs_sensitive_desc=0x7f120b69;

    public static int search_qs_sensitive_title=0x7f120b6a;

    public static int search_qs_sound_desc=0x7f120b6b;

    public static int search_qs_sound_title=0x7f120b6c;

    public static int search_qs_stay_awake_desc=0x7f120b6d;

    public static int search_qs_usb_debugging_desc=0x7f120b6e;

    public static int search_qs_usb_debugging_title=0x7f120b6f;

    public static int search_qs_wake_desc=0x7f120b70;

    public static int search_qs_wake_title=0x7f120b71;

    public static int search_refresh_rate_fixed_desc=0x7f120b72;

    public static int search_refresh_rate_fixed_title=0x7f120b73;

    public static int search_refresh_rate_mode_desc=0x7f120b74;

    public static int search_refresh_rate_mode_title=0x7f120b75;

    public static int search_refresh_rate_range_desc=0x7f120b76;

    public static int search_refresh_rate_range_title=0x7f120b77;

    public static int search_refresh_rate_reset_desc=0x7f120b78;

    public static int search_refresh_rate_reset_title=0x7f120b79;

    public static int search_remap_enable_desc=0x7f120b7a;

    public static int search_remap_enable_title=0x7f120b7b;

    public static int search_remap_flashlight_desc=0x7f120b7c;

    public static int search_remap_flashlight_title=0x7f120b7d;

    public static int search_remap_haptic_desc=0x7f120b7e;

    public static int search_remap_haptic_title=0x7f120b7f;

    public static int search_reset_icons_desc=0x7f120b80;

    public static int search_reset_icons_title=0x7f120b81;

    public static int search_results_title=0x7f120b82;

    public static int search_skip_silent_desc=0x7f120b83;

    public static int search_skip_silent_title=0x7f120b84;

    public static int search_smart_data_desc=0x7f120b85;

    public static int search_smart_data_title=0x7f120b86;

    public static int search_smart_pixels_enable_desc=0x7f120b87;

    public static int search_smart_pixels_enable_title=0x7f120b88;

    public static int search_smart_pixels_intensity_desc=0x7f120b89;

    public static int search_smart_pixels_intensity_title=0x7f120b8a;

    public static int search_smart_wifi_desc=0x7f120b8b;

    public static int search_smart_wifi_title=0x7f120b8c;

    public static int search_sound_mode_behavior_desc=0x7f120b8d;

    public static int search_sound_mode_behavior_title=0x7f120b8e;

    public static int search_sound_mode_show_slider_desc=0x7f120b8f;

    public static int search_sound_mode_show_slider_title=0x7f120b90;

    public static int search_volume_steps_enable_desc=0x7f120b91;

    public static int search_volume_steps_enable_title=0x7f120b92;

    public static int search_volume_steps_per_press_desc=0x7f120b93;

    public static int section_graphics=0x7f120b97;

    public static int send_email_chooser_title=0x7f120b99;

    public static int sentry_crash_toast=0x7f120b9a;

    public static int sentry_mode_auto=0x7f120b9b;

    public static int sentry_mode_off=0x7f120b9c;

    public static int sentry_report_mode_title=0x7f120b9d;

    public static int setting_app_icon_desc=0x7f120b9e;

    public static int setting_app_icon_title=0x7f120b9f;

    public static int setting_enable_unsupported_features_desc=0x7f120ba0;

    public static int setting_enable_unsupported_features_title=0x7f120ba1;

    public static int setting_force_flashlight_controls_desc=0x7f120ba2;

    public static int setting_force_flashlight_controls_title=0x7f120ba3;

    public static int setting_hidden_debugging_auto_help=0x7f120ba4;

    public static int setting_hidden_debugging_auto_title=0x7f120ba5;

    public static int setting_hidden_debugging_detected=0x7f120ba6;

    public static int setting_hidden_debugging_help_1=0x7f120ba7;

    public static int setting_hidden_debugging_help_2=0x7f120ba8;

    public static int setting_hidden_debugging_help_3=0x7f120ba9;

    public static int setting_hidden_debugging_inconclusive=0x7f120baa;

    public static int setting_hidden_debugging_needs_shizuku=0x7f120bab;

    public static int setting_hidden_debugging_not_hidden=0x7f120bac;

    public static int setting_hidden_debugging_shizuku_required=0x7f120bad;

    public static int setting_hidden_debugging_title=0x7f120bae;

    public static int setting_location_reached_full_screen_alarm_desc=0x7f120baf;

    public static int setting_location_reached_full_screen_alarm_title=0x7f120bb0;

    public static int setting_pitch_black_theme_desc=0x7f120bb1;

    public static int setting_pitch_black_theme_title=0x7f120bb2;

    public static int setting_privileged_mode_title=0x7f120bb3;

    public static int setting_show_legacy_features_desc=0x7f120bb4;

    public static int setting_show_legacy_features_title=0x7f120bb5;

    public static int setting_swipe_tabs_desc=0x7f120bb6;

    public static int setting_swipe_tabs_title=0x7f120bb7;

    public static int setting_use_root_desc=0x7f120bb8;

    public static int setting_use_root_title=0x7f120bb9;

    public static int setting_use_usage_access_desc=0x7f120bba;

    public static int setting_use_usage_access_title=0x7f120bbb;

    public static int settings_genai_automation_desc=0x7f120bbc;

    public static int settings_genai_automation_title=0x7f120bbd;

    public static int settings_permissions_all=0x7f120bbe;

    public static int settings_section_ambient_display=0x7f120bbf;

    public static int settings_section_animation=0x7f120bc0;

    public static int settings_section_animations=0x7f120bc1;

    public static int settings_section_app_control=0x7f120bc2;

    public static int settings_section_automation=0x7f120bc3;

    public static int settings_section_color_mode=0x7f120bc4;

    public static int settings_section_customizations=0x7f120bc5;

    public static int settings_section_flashlight=0x7f120bc6;

    public static int settings_section_flashlight_pulse=0x7f120bc7;

    public static int settings_section_haptic=0x7f120bc8;

    public static int settings_section_more=0x7f120bc9;

    public static int settings_section_other=0x7f120bca;

    public static int settings_section_permissions=0x7f120bcb;

    public static int settings_section_scale=0x7f120bcc;

    public static int settings_section_security=0x7f120bcd;

    public static int settings_section_smart_visibility=0x7f120bce;

    public static int settings_section_style=0x7f120bcf;

    public static int settings_section_text=0x7f120bd0;

    public static int settings_translate_mode=0x7f120bd1;

    public static int settings_translate_mode_desc=0x7f120bd2;

    public static int settings_translated_texts=0x7f120bd3;

    public static int settings_translated_texts_desc=0x7f120bd4;

    public static int settings_translations_section=0x7f120bd5;

    public static int shape_flat=0x7f120bd6;

    public static int shape_inverse=0x7f120bd7;

    public static int shape_round=0x7f120bd8;

    public static int shizuku_detected_prefix=0x7f120bd9;

    public static int shizuku_not_running_desc=0x7f120bda;

    public static int shizuku_not_running_feature_desc=0x7f120bdb;

    public static int shizuku_not_running_title=0x7f120bdc;

    public static int shizuku_not_running_toast=0x7f120bdd;

    public static int shizuku_open_button=0x7f120bde;

    public static int shizuku_permission_missing_desc=0x7f120bdf;

    public static int shizuku_permission_missing_feature_desc=0x7f120be0;

    public static int shizuku_permission_missing_title=0x7f120be1;

    public static int shizuku_status_alerts_channel_name=0x7f120be2;

    public static int shizuku_status_prefix=0x7f120be3;

    public static int shortcut_creation_hint_toast=0x7f120be4;

    public static int shorten_clear_history=0x7f120be5;

    public static int shorten_copy_link=0x7f120be6;

    public static int shorten_custom_alias_hint=0x7f120be7;

    public static int shorten_custom_alias_label=0x7f120be8;

    public static int shorten_delete_link=0x7f120be9;

    public static int shorten_error_generic=0x7f120bea;

    public static int shorten_error_invalid_alias=0x7f120beb;

    public static int shorten_error_invalid_url=0x7f120bec;

    public static int shorten_error_lockdown=0x7f120bed;

    public static int shorten_error_network=0x7f120bee;

    public static int shorten_error_reserved_alias=0x7f120bef;

    public static int shorten_error_slug_conflict=0x7f120bf0;

    public static int shorten_expiry_label=0x7f120bf1;

    public static int shorten_generating=0x7f120bf2;

    public static int shorten_history_empty_desc=0x7f120bf3;

    public static int shorten_history_empty_title=0x7f120bf4;

    public static int shorten_inspect_link=0x7f120bf5;

    public static int shorten_inspect_title=0x7f120bf6;

    public static int shorten_never_expire=0x7f120bf7;

    public static int shorten_passcode_hint=0x7f120bf8;

    public static int shorten_passcode_label=0x7f120bf9;

    public static int shorten_paste_button=0x7f120bfa;

    public static int shorten_qr_link=0x7f120bfb;

    public static int shorten_qs_no_url_clipboard=0x7f120bfc;

    public static int shorten_qs_success=0x7f120bfd;

    public static int shorten_root_button=0x7f120bfe;

    public static int shorten_settings_auto_copy_desc=0x7f120bff;

    public static int shorten_settings_auto_copy_title=0x7f120c00;

    public static int shorten_settings_auto_strip_desc=0x7f120c01;

    public static int shorten_settings_auto_strip_title=0x7f120c02;

    public static int shorten_settings_custom_domain_desc=0x7f120c03;

    public static int shorten_settings_custom_domain_title=0x7f120c04;

    public static int shorten_settings_notification_desc=0x7f120c05;

    public static int shorten_settings_notification_title=0x7f120c06;

    public static int shorten_settings_title=0x7f120c07;

    public static int shorten_share_link=0x7f120c08;

    public static int shorten_status_active=0x7f120c09;

    public static int shorten_status_expired=0x7f120c0a;

    public static int shorten_strip_tracking=0x7f120c0b;

    public static int shorten_success_label=0x7f120c0c;

    public static int shorten_suggestions_title=0x7f120c0d;

    public static int shorten_tab_create=0x7f120c0e;

    public static int shorten_tab_history=0x7f120c0f;

    public static int shorten_target_url_label=0x7f120c10;

    public static int shorten_url_desc=0x7f120c11;

    public static int shorten_url_title=0x7f120c12;

    public static int show_bluetooth_devices=0x7f120c13;

    public static int show_bluetooth_devices_summary=0x7f120c14;

    public static int shut_up_attempt_shizuku_restart=0x7f120c15;

    public static int shut_up_auto_archive_action_abort=0x7f120c16;

    public static int shut_up_auto_archive_action_freeze=0x7f120c17;

    public static int shut_up_auto_archive_notif_text=0x7f120c18;

    public static int shut_up_auto_archive_notif_title=0x7f120c19;

    public static int shut_up_description=0x7f120c1a;

    public static int shut_up_disable_accessibility=0x7f120c1b;

    public static int shut_up_disable_dev_options=0x7f120c1c;

    public static int shut_up_disable_usb_debugging=0x7f120c1d;

    public static int shut_up_disable_wireless_debugging=0x7f120c1e;

    public static int shut_up_keyboard_skip=0x7f120c1f;

    public static int shut_up_keyboard_title=0x7f120c20;

    public static int shut_up_per_app_settings=0x7f120c21;

    public static int shut_up_restore_delay_desc=0x7f120c22;

    public static int shut_up_restore_delay_title=0x7f120c23;

    public static int shut_up_restore_keyboard=0x7f120c24;

    public static int shut_up_select_apps_desc=0x7f120c25;

    public static int shut_up_select_apps_title=0x7f120c26;

    public static int shut_up_settings_title=0x7f120c27;

    public static int shut_up_shizuku_restart_warning_message=0x7f120c28;

    public static int shut_up_shizuku_restart_warning_title=0x7f120c29;

    public static int shut_up_shortcut_created=0x7f120c2a;

    public static int shut_up_toast_active=0x7f120c2b;

    public static int shut_up_toast_restored=0x7f120c2c;

    public static int sim_names_carrier_label=0x7f120c2f;

    public static int sim_names_no_sim=0x7f120c30;

    public static int sim_names_reset_tooltip=0x7f120c31;

    public static int sim_names_slot_format=0x7f120c32;

    public static int simulate_crash=0x7f120c33;

    public static int slider_value_label=0x7f120c34;

    public static int smart_data_desc=0x7f120c35;

    public static int smart_data_title=0x7f120c36;

    public static int smart_pixels_disable_on_cast_desc=0x7f120c37;

    public static int smart_pixels_disable_on_cast_title=0x7f120c38;

    public static int smart_pixels_enable_title=0x7f120c39;

    public static int smart_pixels_intensity_title=0x7f120c3a;

    public static int smart_wifi_desc=0x7f120c3b;

    public static int smart_wifi_title=0x7f120c3c;

    public static int snooze_no_channels_discovered=0x7f120c3e;

    public static int sound_mode_long_press_hint=0x7f120c3f;

    public static int sound_mode_reorder_title=0x7f120c40;

    public static int sound_mode_shizuku_info=0x7f120c41;

    public static int sound_mode_silent=0x7f120c42;

    public static int sound_mode_sound=0x7f120c43;

    public static int sound_mode_use_shizuku_desc=0x7f120c44;

    public static int sound_mode_use_shizuku_title=0x7f120c45;

    public static int sound_mode_vibrate=0x7f120c46;

    public static int soundtrigger_mode_allow=0x7f120c47;

    public static int soundtrigger_mode_critical=0x7f120c48;

    public static int soundtrigger_mode_restrict=0x7f120c49;

    public static int split_screen_shortcut_service_desc=0x7f120c4a;

    public static int split_screen_shortcut_service_name=0x7f120c4b;

    public static int standby_apps_empty_bucket=0x7f120c4c;

    public static int standby_apps_loading=0x7f120c4d;

    public static int standby_apps_move_sheet_title=0x7f120c4e;

    public static int standby_apps_selected_count=0x7f120c4f;

    public static int standby_bucket_active=0x7f120c50;

    public static int standby_bucket_frequent=0x7f120c51;

    public static int standby_bucket_rare=0x7f120c52;

    public static int standby_bucket_restricted=0x7f120c53;

    public static int standby_bucket_working_set=0x7f120c54;

    public static int status_bar_category_audio_media=0x7f120c58;

    public static int status_bar_category_connectivity=0x7f120c59;

    public static int status_bar_category_oem_specific=0x7f120c5a;

    public static int status_bar_category_phone_network=0x7f120c5b;

    public static int status_bar_category_system_status=0x7f120c5c;

    public static int status_bar_icons_disclaimer=0x7f120c5d;

    public static int status_bar_section_advanced=0x7f120c5f;

    public static int status_glance_action_double_tap_title=0x7f120c60;

    public static int status_glance_action_long_press_title=0x7f120c61;

    public static int status_glance_action_none=0x7f120c62;

    public static int status_glance_action_pick_title=0x7f120c63;

    public static int status_glance_action_swipe_right_desc=0x7f120c64;

    public static int status_glance_action_swipe_right_title=0x7f120c65;

    public static int status_glance_action_tap_media_desc=0x7f120c66;

    public static int status_glance_action_tap_title=0x7f120c67;

    public static int status_glance_album_art_colors_desc=0x7f120c68;

    public static int status_glance_album_art_colors_title=0x7f120c69;

    public static int status_glance_auto_detect_button_desc=0x7f120c6a;

    public static int status_glance_auto_detect_button_title=0x7f120c6b;

    public static int status_glance_background_pill_desc=0x7f120c6c;

    public static int status_glance_background_pill_title=0x7f120c6d;

    public static int status_glance_battery_display_mode_title=0x7f120c6e;

    public static int status_glance_battery_icon_size_title=0x7f120c6f;

    public static int status_glance_battery_mode_both=0x7f120c70;

    public static int status_glance_battery_mode_icon=0x7f120c71;

    public static int status_glance_battery_mode_percentage=0x7f120c72;

    public static int status_glance_battery_options_title=0x7f120c73;

    public static int status_glance_battery_show_charging_desc=0x7f120c74;

    public static int status_glance_battery_show_charging_title=0x7f120c75;

    public static int status_glance_battery_show_full_desc=0x7f120c76;

    public static int status_glance_battery_show_full_title=0x7f120c77;

    public static int status_glance_battery_show_low_desc=0x7f120c78;

    public static int status_glance_battery_show_low_title=0x7f120c79;

    public static int status_glance_battery_show_otherwise_desc=0x7f120c7a;

    public static int status_glance_battery_show_otherwise_title=0x7f120c7b;

    public static int status_glance_bold_text_desc=0x7f120c7c;

    public static int status_glance_bold_text_title=0x7f120c7d;

    public static int status_glance_calendar_event_in_time=0x7f120c7e;

    public static int status_glance_calendar_no_calendars=0x7f120c7f;

    public static int status_glance_calendar_options_title=0x7f120c80;

    public static int status_glance_calendar_select_calendars_title=0x7f120c81;

    public static int status_glance_calendar_show_all_day_title=0x7f120c82;

    public static int status_glance_calendar_timeframe_15_mins=0x7f120c83;

    public static int status_glance_calendar_timeframe_1_hour=0x7f120c84;

    public static int status_glance_calendar_timeframe_24_hours=0x7f120c85;

    public static int status_glance_calendar_timeframe_2_hours=0x7f120c86;

    public static int status_glance_calendar_timeframe_30_mins=0x7f120c87;

    public static int status_glance_calendar_timeframe_6_hours=0x7f120c88;

    public static int status_glance_calendar_timeframe_next=0x7f120c89;

    public static int status_glance_calendar_timeframe_title=0x7f120c8a;

    public static int status_glance_calendar_timeframe_today=0x7f120c8b;

    public static int status_glance_enable_desc=0x7f120c8c;

    public static int status_glance_enable_title=0x7f120c8d;

    public static int status_glance_font_size_title=0x7f120c8e;

    public static int status_glance_hide_in_quick_settings_desc=0x7f120c8f;

    public static int status_glance_hide_in_quick_settings_title=0x7f120c90;

    public static int status_glance_hide_when_locked_desc=0x7f120c91;

    public static int status_glance_hide_when_locked_title=0x7f120c92;

    public static int status_glance_max_width_title=0x7f120c93;

    public static int status_glance_offset_x_title=0x7f120c94;

    public static int status_glance_offset_y_title=0x7f120c95;

    public static int status_glance_section_appearance=0x7f120c96;

    public static int status_glance_section_gestures=0x7f120c97;

    public static int status_glance_section_position=0x7f120c98;

    public static int status_glance_section_what_to_show=0x7f120c99;

    public static int status_glance_show_battery_desc=0x7f120c9a;

    public static int status_glance_show_battery_title=0x7f120c9b;

    public static int status_glance_show_calendar_desc=0x7f120c9c;

    public static int status_glance_show_calendar_title=0x7f120c9d;

    public static int status_glance_show_flashlight_desc=0x7f120c9e;

    public static int status_glance_show_flashlight_title=0x7f120c9f;

    public static int status_glance_show_media_desc=0x7f120ca0;

    public static int status_glance_show_media_title=0x7f120ca1;

    public static int status_glance_show_time_desc=0x7f120ca2;

    public static int status_glance_show_time_title=0x7f120ca3;

    public static int status_glance_slot_flashlight=0x7f120ca4;

    public static int status_up_to_date=0x7f120ca5;

    public static int stb_advanced_flags_title=0x7f120ca6;

    public static int stb_battery_percentage=0x7f120ca7;

    public static int stb_battery_percentage_always=0x7f120ca8;

    public static int stb_battery_percentage_charging=0x7f120ca9;

    public static int stb_battery_percentage_never=0x7f120caa;

    public static int stb_clock_position=0x7f120cab;

    public static int stb_clock_position_center=0x7f120cac;

    public static int stb_clock_position_left=0x7f120cad;

    public static int stb_clock_position_right=0x7f120cae;

    public static int stb_clock_seconds=0x7f120caf;

    public static int stb_hide_entire_status_bar_title=0x7f120cb0;

    public static int stb_info_broken_android_16_qpr1=0x7f120cb1;

    public static int stb_info_broken_android_17_qpr1=0x7f120cb2;

    public static int stb_info_not_effective=0x7f120cb3;

    public static int stb_privacy_chip=0x7f120cb4;

    public static int subtitle_default_launcher=0x7f120cb5;

    public static int subtitle_eye_dropper=0x7f120cb6;

    public static int subtype_en_us=0x7f120cb7;

    public static int support_group_label=0x7f120cb8;

    public static int tab_app_updates_title=0x7f120cbb;

    public static int tab_apps=0x7f120cbc;

    public static int tab_apps_subtitle=0x7f120cbd;

    public static int tab_diy=0x7f120cbe;

    public static int tab_diy_subtitle=0x7f120cbf;

    public static int tab_essentials=0x7f120cc0;

    public static int tab_freeze=0x7f120cc1;

    public static int tab_freeze_subtitle=0x7f120cc2;

    public static int tab_freeze_title=0x7f120cc3;

    public static int tab_your_android=0x7f120cc4;

    public static int test_keyboard_hint=0x7f120cc6;

    public static int tile_active=0x7f120cc7;

    public static int tile_adaptive_brightness=0x7f120cc8;

    public static int tile_aod=0x7f120cc9;

    public static int tile_app_freezing=0x7f120cca;

    public static int tile_app_lock=0x7f120ccb;

    public static int tile_bubbles=0x7f120ccc;

    public static int tile_caffeinate=0x7f120ccd;

    public static int tile_charge_optimization=0x7f120cce;

    public static int tile_color_picker=0x7f120ccf;

    public static int tile_data_sim=0x7f120cd0;

    public static int tile_data_sim_data_enable_failed=0x7f120cd1;

    public static int tile_data_sim_failed=0x7f120cd2;

    public static int tile_data_sim_loading=0x7f120cd3;

    public static int tile_data_sim_no_selection=0x7f120cd4;

    public static int tile_data_sim_slot=0x7f120cd5;

    public static int tile_data_sim_switching=0x7f120cd6;

    public static int tile_default_launcher=0x7f120cd7;
  }
}
