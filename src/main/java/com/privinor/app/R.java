package com.privinor.app;

public final class R {

    private R() {}

    public static final class color {

        private color() {}

        public static int carlink_accent = 2131099704;

        public static int carlink_icon_background = 2131099705;

        public static int carlink_window_background = 2131099706;

        public static int carlink_window_surface = 2131099707;

        public static int da_accent = 2131099723;

        public static int da_background = 2131099724;

        public static int da_border = 2131099725;

        public static int da_muted = 2131099726;

        public static int da_surface = 2131099727;

        public static int da_text = 2131099728;
    }

    public static final class drawable {

        private drawable() {}

        public static int bg = 2131230842;

        public static int carlink_ic_add = 2131230860;

        public static int carlink_ic_android = 2131230861;

        public static int carlink_ic_arrow_back = 2131230862;

        public static int carlink_ic_arrow_forward = 2131230863;

        public static int carlink_ic_aspect_ratio = 2131230864;

        public static int carlink_ic_battery_charging_full = 2131230865;

        public static int carlink_ic_bluetooth = 2131230866;

        public static int carlink_ic_bluetooth_disabled = 2131230867;

        public static int carlink_ic_bluetooth_searching = 2131230868;

        public static int carlink_ic_brightness_auto = 2131230869;

        public static int carlink_ic_bug_report = 2131230870;

        public static int carlink_ic_cable = 2131230871;

        public static int carlink_ic_call = 2131230872;

        public static int carlink_ic_call_end = 2131230873;

        public static int carlink_ic_check = 2131230874;

        public static int carlink_ic_check_circle = 2131230875;

        public static int carlink_ic_check_circle_filled = 2131230876;

        public static int carlink_ic_chevron_right = 2131230877;

        public static int carlink_ic_close = 2131230878;

        public static int carlink_ic_content_copy = 2131230879;

        public static int carlink_ic_dark_mode = 2131230880;

        public static int carlink_ic_dashboard = 2131230881;

        public static int carlink_ic_dashboard_filled = 2131230882;

        public static int carlink_ic_delete = 2131230883;

        public static int carlink_ic_description = 2131230884;

        public static int carlink_ic_device_unknown = 2131230885;

        public static int carlink_ic_devices = 2131230886;

        public static int carlink_ic_directions_car = 2131230887;

        public static int carlink_ic_directions_car_filled = 2131230888;

        public static int carlink_ic_display_settings = 2131230889;

        public static int carlink_ic_display_settings_filled = 2131230890;

        public static int carlink_ic_download = 2131230891;

        public static int carlink_ic_eject = 2131230892;

        public static int carlink_ic_error = 2131230893;

        public static int carlink_ic_error_filled = 2131230894;

        public static int carlink_ic_expand_less = 2131230895;

        public static int carlink_ic_expand_more = 2131230896;

        public static int carlink_ic_gavel = 2131230897;

        public static int carlink_ic_graphic_eq = 2131230898;

        public static int carlink_ic_groups = 2131230899;

        public static int carlink_ic_help = 2131230900;

        public static int carlink_ic_home = 2131230901;

        public static int carlink_ic_home_filled = 2131230902;

        public static int carlink_ic_info = 2131230903;

        public static int carlink_ic_info_filled = 2131230904;

        public static int carlink_ic_ios_share = 2131230905;

        public static int carlink_ic_keyboard = 2131230906;

        public static int carlink_ic_layers = 2131230907;

        public static int carlink_ic_light_mode = 2131230908;

        public static int carlink_ic_link = 2131230909;

        public static int carlink_ic_link_filled = 2131230910;

        public static int carlink_ic_link_off = 2131230911;

        public static int carlink_ic_local_parking = 2131230912;

        public static int carlink_ic_location_on = 2131230913;

        public static int carlink_ic_lock = 2131230914;

        public static int carlink_ic_mic = 2131230915;

        public static int carlink_ic_monitor_heart = 2131230916;

        public static int carlink_ic_monitor_heart_filled = 2131230917;

        public static int carlink_ic_more_vert = 2131230918;

        public static int carlink_ic_navigation = 2131230919;

        public static int carlink_ic_navigation_filled = 2131230920;

        public static int carlink_ic_notifications = 2131230921;

        public static int carlink_ic_open_in_new = 2131230922;

        public static int carlink_ic_open_with = 2131230923;

        public static int carlink_ic_p2p = 2131230924;

        public static int carlink_ic_pause_circle = 2131230925;

        public static int carlink_ic_phone_android = 2131230926;

        public static int carlink_ic_phone_iphone = 2131230927;

        public static int carlink_ic_play_arrow = 2131230928;

        public static int carlink_ic_play_arrow_filled = 2131230929;

        public static int carlink_ic_play_pause = 2131230930;

        public static int carlink_ic_power_settings_new = 2131230931;

        public static int carlink_ic_qr_code_2 = 2131230932;

        public static int carlink_ic_radio_button_checked = 2131230933;

        public static int carlink_ic_radio_button_unchecked = 2131230934;

        public static int carlink_ic_refresh = 2131230935;

        public static int carlink_ic_restart_alt = 2131230936;

        public static int carlink_ic_schedule = 2131230937;

        public static int carlink_ic_science = 2131230938;

        public static int carlink_ic_science_filled = 2131230939;

        public static int carlink_ic_search = 2131230940;

        public static int carlink_ic_search_hands_free = 2131230941;

        public static int carlink_ic_settings = 2131230942;

        public static int carlink_ic_settings_filled = 2131230943;

        public static int carlink_ic_skip_next = 2131230944;

        public static int carlink_ic_skip_previous = 2131230945;

        public static int carlink_ic_smartphone = 2131230946;

        public static int carlink_ic_stop_circle = 2131230947;

        public static int carlink_ic_sync = 2131230948;

        public static int carlink_ic_system_update = 2131230949;

        public static int carlink_ic_tablet_android = 2131230950;

        public static int carlink_ic_terminal = 2131230951;

        public static int carlink_ic_text_fields = 2131230952;

        public static int carlink_ic_translate = 2131230953;

        public static int carlink_ic_tune = 2131230954;

        public static int carlink_ic_tune_filled = 2131230955;

        public static int carlink_ic_usb = 2131230956;

        public static int carlink_ic_usb_off = 2131230957;

        public static int carlink_ic_volume_up = 2131230958;

        public static int carlink_ic_volume_up_filled = 2131230959;

        public static int carlink_ic_warning = 2131230960;

        public static int carlink_ic_warning_filled = 2131230961;

        public static int carlink_ic_wifi = 2131230962;

        public static int carlink_ic_wifi_find = 2131230963;

        public static int carlink_ic_wifi_off = 2131230964;

        public static int carlink_ic_wifi_tethering = 2131230965;

        public static int carlink_icon_foreground = 2131230966;

        public static int carlink_icon_legacy = 2131230967;

        public static int carlink_icon_monochrome = 2131230968;

        public static int carlink_logo_mark_accent = 2131230969;

        public static int carlink_logo_mark_primary = 2131230970;

        public static int ic_diplay_notification = 2131231114;

        public static int ic_stat_aa = 2131231182;

        public static int ic_stat_carlink = 2131231183;

        public static int app_settings_check = 2131231184;

        public static int app_settings_screen_timeout = 2131231185;

        public static int carlink_ic_battery_saver = 2131231186;

        public static int carlink_ic_signal_0 = 2131231187;

        public static int carlink_ic_signal_1 = 2131231188;

        public static int carlink_ic_signal_2 = 2131231189;

        public static int carlink_ic_signal_3 = 2131231190;

        public static int carlink_progress_activity = 2131231191;
    }

    public static final class font {

        private font() {}

        public static int carlink_inter_display_semibold = 2131296256;

        public static int carlink_inter_medium = 2131296257;

        public static int carlink_inter_regular = 2131296258;

        public static int carlink_inter_semibold = 2131296259;
    }

    public static final class id {

        private id() {}

        public static int aboutFragment = 2131361806;

        public static int action_darkModeFragment_to_locationsFragment = 2131361853;

        public static int action_darkModeFragment_to_mapPickerFragment = 2131361854;

        public static int action_homeFragment_to_networkListFragment = 2131361856;

        public static int action_homeFragment_to_usbListFragment = 2131361857;

        public static int action_locationsFragment_to_mapPickerFragment = 2131361859;

        public static int action_settingsFragment_to_aboutFragment = 2131361866;

        public static int action_settingsFragment_to_autoConnectFragment = 2131361867;

        public static int action_settingsFragment_to_autoStartFragment = 2131361868;

        public static int action_settingsFragment_to_darkModeFragment = 2131361869;

        public static int action_settingsFragment_to_dpiSettingsFragment = 2131361870;

        public static int action_settingsFragment_to_keymapFragment = 2131361871;

        public static int action_settingsFragment_to_loadingScreenFragment = 2131361872;

        public static int action_settingsFragment_to_micSettingsFragment = 2131361873;

        public static int action_settingsFragment_to_permissionsFragment = 2131361874;

        public static int action_settingsFragment_to_supportFragment = 2131361875;

        public static int action_settingsFragment_to_vehicleInfoFragment = 2131361876;

        public static int autoConnectFragment = 2131361904;

        public static int autoStartFragment = 2131361905;

        public static int connectionSetupFragment = 2131361973;

        public static int darkModeFragment = 2131361996;

        public static int diagnosticsFragment = 2131362012;

        public static int dpiSettingsFragment = 2131362022;

        public static int driveSettingsFragment = 2131362044;

        public static int homeFragment = 2131362161;

        public static int icon = 2131362163;

        public static int keymapFragment = 2131362189;

        public static int loadingScreenFragment = 2131362205;

        public static int locationsFragment = 2131362213;

        public static int mapPickerFragment = 2131362217;

        public static int micSettingsFragment = 2131362249;

        public static int nav_graph = 2131362286;

        public static int networkListFragment = 2131362295;

        public static int permissionsFragment = 2131362392;

        public static int settingsFragment = 2131362471;

        public static int supportFragment = 2131362514;

        public static int text = 2131362541;

        public static int usbListFragment = 2131362596;

        public static int vehicleInfoFragment = 2131362600;
    }

    public static final class layout {

        private layout() {}

        public static int dialog_exit_item = 2131558450;
    }

    public static final class mipmap {

        private mipmap() {}

        public static int ic_launcher = 2131755008;

        public static int ic_launcher_round = 2131755013;
    }

    public static final class navigation {

        private navigation() {}

        public static int nav_graph = 2131820544;
    }

    public static final class plurals {

        private plurals() {}

        public static int carlink_diag_checks_problems = 2131886080;

        public static int carlink_diag_phones_count = 2131886081;

        public static int carlink_diag_phones_unknown = 2131886082;

        public static int carlink_home_phone_count = 2131886083;

        public static int carlink_report_log_lines = 2131886084;

        public static int carlink_report_log_more = 2131886085;

        public static int carlink_restore_count = 2131886086;

        public static int carlink_settings_lab_taps = 2131886087;

        public static int carlink_wheel_key_seconds = 2131886088;

        public static int carlink_wheel_keys_value = 2131886089;
    }

    public static final class string {

        private string() {}

        public static int allow_nearby_devices_for_diplay_in_the_head_unit_s_app_per = 2132017398;

        public static int allow_precise_location_for_diplay_in_the_head_unit_s_app_p = 2132017400;

        public static int app_name = 2132017422;

        public static int back_to_diplay = 2132017504;

        public static int boot_loop_paused_generic = 2132017529;

        public static int boot_loop_paused_native_wifi_direct = 2132017530;

        public static int carlink_about_aa_engine = 2132017610;

        public static int carlink_about_aa_engine_value = 2132017611;

        public static int carlink_about_auto_updates = 2132017612;

        public static int carlink_about_auto_updates_body = 2132017613;

        public static int carlink_about_byd = 2132017614;

        public static int carlink_about_carplay_engine = 2132017615;

        public static int carlink_about_carplay_engine_value = 2132017616;

        public static int carlink_about_check_updates = 2132017617;

        public static int carlink_about_close = 2132017618;

        public static int carlink_about_components = 2132017619;

        public static int carlink_about_credit_bydmate = 2132017620;

        public static int carlink_about_credit_bydmate_name = 2132017621;

        public static int carlink_about_credit_diauto = 2132017622;

        public static int carlink_about_credit_diplay = 2132017623;

        public static int carlink_about_credit_headunit = 2132017624;

        public static int carlink_about_credit_headunit_name = 2132017625;

        public static int carlink_about_credit_openheadunit = 2132017626;

        public static int carlink_about_credit_openheadunit_name = 2132017627;

        public static int carlink_about_credit_symbols = 2132017628;

        public static int carlink_about_credit_symbols_name = 2132017629;

        public static int carlink_about_credits = 2132017630;

        public static int carlink_about_credits_body = 2132017631;

        public static int carlink_about_device = 2132017632;

        public static int carlink_about_device_name = 2132017633;

        public static int carlink_about_device_system = 2132017634;

        public static int carlink_about_engines = 2132017635;

        public static int carlink_about_full_texts = 2132017636;

        public static int carlink_about_legal = 2132017637;

        public static int carlink_about_lic_apache = 2132017638;

        public static int carlink_about_lic_apache_name = 2132017639;

        public static int carlink_about_lic_bc = 2132017640;

        public static int carlink_about_lic_bc_name = 2132017641;

        public static int carlink_about_lic_bydmate = 2132017642;

        public static int carlink_about_lic_bydmate_name = 2132017643;

        public static int carlink_about_lic_diauto = 2132017644;

        public static int carlink_about_lic_diauto_name = 2132017645;

        public static int carlink_about_lic_diplay = 2132017646;

        public static int carlink_about_lic_diplay_name = 2132017647;

        public static int carlink_about_lic_ffmpeg = 2132017648;

        public static int carlink_about_lic_ffmpeg_name = 2132017649;

        public static int carlink_about_lic_glide = 2132017650;

        public static int carlink_about_lic_glide_name = 2132017651;

        public static int carlink_about_lic_libusb = 2132017652;

        public static int carlink_about_lic_libusb_name = 2132017653;

        public static int carlink_about_lic_others = 2132017654;

        public static int carlink_about_lic_protobuf = 2132017655;

        public static int carlink_about_lic_protobuf_name = 2132017656;

        public static int carlink_about_lic_slf4j = 2132017657;

        public static int carlink_about_lic_slf4j_name = 2132017658;

        public static int carlink_about_lic_speex = 2132017659;

        public static int carlink_about_lic_speex_name = 2132017660;

        public static int carlink_about_licenses = 2132017661;

        public static int carlink_about_licenses_body = 2132017662;

        public static int carlink_about_licenses_intro = 2132017663;

        public static int carlink_about_licenses_source = 2132017664;

        public static int carlink_about_not_certified = 2132017665;

        public static int carlink_about_open_source = 2132017666;

        public static int carlink_about_qr_a11y = 2132017667;

        public static int carlink_about_qr_aa = 2132017668;

        public static int carlink_about_qr_carplay = 2132017669;

        public static int carlink_about_read_agpl = 2132017670;

        public static int carlink_about_read_bydmate = 2132017671;

        public static int carlink_about_read_gpl = 2132017672;

        public static int carlink_about_source = 2132017673;

        public static int carlink_about_source_body = 2132017674;

        public static int carlink_about_tagline = 2132017675;

        public static int carlink_about_test_versions = 2132017676;

        public static int carlink_about_test_versions_body = 2132017677;

        public static int carlink_about_text_unavailable = 2132017678;

        public static int carlink_about_title = 2132017679;

        public static int carlink_about_trademarks = 2132017680;

        public static int carlink_about_updates = 2132017681;

        public static int carlink_about_updates_available = 2132017682;

        public static int carlink_about_updates_checking = 2132017683;

        public static int carlink_about_updates_failed = 2132017684;

        public static int carlink_about_updates_just_now = 2132017685;

        public static int carlink_about_updates_last_checked = 2132017686;

        public static int carlink_about_updates_never = 2132017687;

        public static int carlink_about_updates_rate_limited = 2132017688;

        public static int carlink_about_updates_unsupported = 2132017689;

        public static int carlink_about_updates_up_to_date = 2132017690;

        public static int carlink_about_version_tag = 2132017691;

        public static int carlink_about_version_value = 2132017692;

        public static int carlink_back = 2132017693;

        public static int carlink_backup_action = 2132017694;

        public static int carlink_backup_detail = 2132017695;

        public static int carlink_backup_done = 2132017696;

        public static int carlink_backup_failed = 2132017697;

        public static int carlink_backup_passwords_body = 2132017698;

        public static int carlink_backup_passwords_title = 2132017699;

        public static int carlink_backup_with_passwords = 2132017700;

        public static int carlink_backup_without_passwords = 2132017701;

        public static int carlink_choose_bt_android = 2132017702;

        public static int carlink_choose_bt_android_body = 2132017703;

        public static int carlink_choose_bt_body = 2132017704;

        public static int carlink_choose_bt_module = 2132017705;

        public static int carlink_choose_bt_module_body = 2132017706;

        public static int carlink_choose_bt_title = 2132017707;

        public static int carlink_choose_phone = 2132017708;

        public static int carlink_choose_phone_body = 2132017709;

        public static int carlink_choose_phone_later = 2132017710;

        public static int carlink_choose_phone_title = 2132017711;

        public static int carlink_diag_auth_bundled = 2132017713;

        public static int carlink_diag_auth_external = 2132017714;

        public static int carlink_diag_auth_external_body = 2132017715;

        public static int carlink_diag_auth_installed = 2132017716;

        public static int carlink_diag_auth_missing = 2132017717;

        public static int carlink_diag_auth_missing_note = 2132017718;

        public static int carlink_diag_auth_ok = 2132017719;

        public static int carlink_diag_auth_target_ch341 = 2132017720;

        public static int carlink_diag_auth_target_i2c = 2132017721;

        public static int carlink_diag_auth_target_remote = 2132017722;

        public static int carlink_diag_auto_off = 2132017723;

        public static int carlink_diag_auto_off_body = 2132017724;

        public static int carlink_diag_auto_on = 2132017725;

        public static int carlink_diag_auto_paused = 2132017726;

        public static int carlink_diag_auto_paused_body = 2132017727;

        public static int carlink_diag_avc_missing = 2132017728;

        public static int carlink_diag_avc_missing_body = 2132017729;

        public static int carlink_diag_avc_ok = 2132017730;

        public static int carlink_diag_battery_body = 2132017731;

        public static int carlink_diag_battery_ok = 2132017732;

        public static int carlink_diag_battery_on = 2132017733;

        public static int carlink_diag_bt_absent = 2132017734;

        public static int carlink_diag_bt_absent_body = 2132017735;

        public static int carlink_diag_bt_off = 2132017736;

        public static int carlink_diag_bt_off_body = 2132017737;

        public static int carlink_diag_bt_on = 2132017738;

        public static int carlink_diag_bt_perm_body = 2132017739;

        public static int carlink_diag_bt_perm_missing = 2132017740;

        public static int carlink_diag_bt_perm_ok = 2132017741;

        public static int carlink_diag_call_test = 2132017742;

        public static int carlink_diag_call_test_busy = 2132017743;

        public static int carlink_diag_call_test_clipped = 2132017744;

        public static int carlink_diag_call_test_detail = 2132017745;

        public static int carlink_diag_call_test_failed = 2132017746;

        public static int carlink_diag_call_test_permission = 2132017747;

        public static int carlink_diag_call_test_playing = 2132017748;

        public static int carlink_diag_call_test_recording = 2132017749;

        public static int carlink_diag_call_test_result = 2132017750;

        public static int carlink_diag_call_test_silent = 2132017751;

        public static int carlink_diag_call_test_start = 2132017752;

        public static int carlink_diag_checking = 2132017753;

        public static int carlink_diag_checks = 2132017754;

        public static int carlink_diag_checks_all_passed = 2132017755;

        public static int carlink_diag_clock_body = 2132017756;

        public static int carlink_diag_clock_ok = 2132017757;

        public static int carlink_diag_clock_wrong = 2132017758;

        public static int carlink_diag_competing_body = 2132017759;

        public static int carlink_diag_competing_found = 2132017760;

        public static int carlink_diag_competing_ok = 2132017761;

        public static int carlink_diag_decoder_detail = 2132017762;

        public static int carlink_diag_fix = 2132017763;

        public static int carlink_diag_fix_a11y = 2132017764;

        public static int carlink_diag_hevc_missing = 2132017765;

        public static int carlink_diag_hevc_missing_body = 2132017766;

        public static int carlink_diag_hevc_ok = 2132017767;

        public static int carlink_diag_hotspot_body = 2132017768;

        public static int carlink_diag_hotspot_ok = 2132017769;

        public static int carlink_diag_hotspot_on_phone = 2132017770;

        public static int carlink_diag_idle_body = 2132017771;

        public static int carlink_diag_idle_title = 2132017772;

        public static int carlink_diag_live_session = 2132017773;

        public static int carlink_diag_location_body = 2132017774;

        public static int carlink_diag_location_missing = 2132017775;

        public static int carlink_diag_location_ok = 2132017776;

        public static int carlink_diag_log_body = 2132017777;

        public static int carlink_diag_log_copied = 2132017778;

        public static int carlink_diag_log_copy = 2132017779;

        public static int carlink_diag_log_empty_body = 2132017780;

        public static int carlink_diag_log_empty_filtered = 2132017781;

        public static int carlink_diag_log_empty_title = 2132017782;

        public static int carlink_diag_log_filter_all = 2132017783;

        public static int carlink_diag_log_loading = 2132017784;

        public static int carlink_diag_log_report_header = 2132017785;

        public static int carlink_diag_log_share = 2132017786;

        public static int carlink_diag_log_share_chooser = 2132017787;

        public static int carlink_diag_log_share_subject = 2132017788;

        public static int carlink_diag_log_title = 2132017789;

        public static int carlink_diag_mic_body = 2132017790;

        public static int carlink_diag_mic_missing = 2132017791;

        public static int carlink_diag_mic_ok = 2132017792;

        public static int carlink_diag_nearby_body = 2132017793;

        public static int carlink_diag_nearby_missing = 2132017794;

        public static int carlink_diag_nearby_ok = 2132017795;

        public static int carlink_diag_not_known = 2132017796;

        public static int carlink_diag_notif_body = 2132017797;

        public static int carlink_diag_notif_missing = 2132017798;

        public static int carlink_diag_notif_ok = 2132017799;

        public static int carlink_diag_open_settings = 2132017800;

        public static int carlink_diag_overlay_body = 2132017801;

        public static int carlink_diag_overlay_missing = 2132017802;

        public static int carlink_diag_overlay_ok = 2132017803;

        public static int carlink_diag_p2p_missing = 2132017804;

        public static int carlink_diag_p2p_missing_body = 2132017805;

        public static int carlink_diag_p2p_ok = 2132017806;

        public static int carlink_diag_phone_attempts = 2132017807;

        public static int carlink_diag_phone_best = 2132017808;

        public static int carlink_diag_phone_cable = 2132017809;

        public static int carlink_diag_phone_no_problems = 2132017810;

        public static int carlink_diag_phone_not_yet = 2132017811;

        public static int carlink_diag_phone_problem_on = 2132017812;

        public static int carlink_diag_phone_problems = 2132017813;

        public static int carlink_diag_phone_rate = 2132017814;

        public static int carlink_diag_phone_rate_description = 2132017815;

        public static int carlink_diag_phone_rate_none = 2132017816;

        public static int carlink_diag_phone_typical = 2132017817;

        public static int carlink_diag_phone_unnamed = 2132017818;

        public static int carlink_diag_phones = 2132017819;

        public static int carlink_diag_phones_body = 2132017820;

        public static int carlink_diag_phones_empty_body = 2132017821;

        public static int carlink_diag_phones_empty_title = 2132017822;

        public static int carlink_diag_phones_none = 2132017823;

        public static int carlink_diag_phones_none_body = 2132017824;

        public static int carlink_diag_problem_auth = 2132017825;

        public static int carlink_diag_problem_blocked = 2132017826;

        public static int carlink_diag_problem_bluetooth = 2132017827;

        public static int carlink_diag_problem_dropped = 2132017828;

        public static int carlink_diag_problem_engine = 2132017829;

        public static int carlink_diag_problem_external_bt = 2132017830;

        public static int carlink_diag_problem_external_module = 2132017831;

        public static int carlink_diag_problem_no_answer = 2132017832;

        public static int carlink_diag_problem_other = 2132017833;

        public static int carlink_diag_problem_refused_wifi = 2132017834;

        public static int carlink_diag_problem_slow_handshake = 2132017835;

        public static int carlink_diag_problem_slow_linking = 2132017836;

        public static int carlink_diag_problem_slow_picture = 2132017837;

        public static int carlink_diag_problem_slow_reaching = 2132017838;

        public static int carlink_diag_problem_slow_total = 2132017839;

        public static int carlink_diag_problem_unreached = 2132017840;

        public static int carlink_diag_problem_usb = 2132017841;

        public static int carlink_diag_problem_wifi_off = 2132017842;

        public static int carlink_diag_problem_wifi_setup = 2132017843;

        public static int carlink_diag_resume = 2132017844;

        public static int carlink_diag_stage_connected = 2132017845;

        public static int carlink_diag_stage_connecting = 2132017846;

        public static int carlink_diag_stage_failed = 2132017847;

        public static int carlink_diag_stage_idle = 2132017848;

        public static int carlink_diag_stage_waiting = 2132017849;

        public static int carlink_diag_status_fail = 2132017850;

        public static int carlink_diag_status_info = 2132017851;

        public static int carlink_diag_status_pass = 2132017852;

        public static int carlink_diag_status_warn = 2132017853;

        public static int carlink_diag_step_value = 2132017854;

        public static int carlink_diag_stereo_bt_external = 2132017855;

        public static int carlink_diag_stereo_bt_external_body = 2132017856;

        public static int carlink_diag_stereo_bt_maybe = 2132017857;

        public static int carlink_diag_stereo_bt_maybe_body = 2132017858;

        public static int carlink_diag_stereo_bt_ok = 2132017859;

        public static int carlink_diag_stereo_bt_ok_body = 2132017860;

        public static int carlink_diag_stereo_bt_override_note = 2132017861;

        public static int carlink_diag_stereo_signal_fyt_port = 2132017862;

        public static int carlink_diag_stereo_signal_fyt_setting = 2132017863;

        public static int carlink_diag_stereo_signal_module_port = 2132017864;

        public static int carlink_diag_stereo_signal_module_setting = 2132017865;

        public static int carlink_diag_stereo_signal_separator = 2132017866;

        public static int carlink_diag_stereo_signal_service = 2132017867;

        public static int carlink_diag_storage_body = 2132017868;

        public static int carlink_diag_storage_low = 2132017869;

        public static int carlink_diag_storage_ok = 2132017870;

        public static int carlink_diag_summary_body = 2132017871;

        public static int carlink_diag_tile_attempt = 2132017872;

        public static int carlink_diag_tile_connected_for = 2132017873;

        public static int carlink_diag_tile_current_step = 2132017874;

        public static int carlink_diag_tile_engine = 2132017875;

        public static int carlink_diag_tile_last_error = 2132017876;

        public static int carlink_diag_tile_step = 2132017877;

        public static int carlink_diag_tile_transport = 2132017878;

        public static int carlink_diag_time_yesterday = 2132017879;

        public static int carlink_diag_title = 2132017880;

        public static int carlink_diag_unisoc_usb = 2132017881;

        public static int carlink_diag_unisoc_usb_body = 2132017882;

        public static int carlink_diag_usb_missing = 2132017883;

        public static int carlink_diag_usb_missing_body = 2132017884;

        public static int carlink_diag_usb_ok = 2132017885;

        public static int carlink_diag_usb_ok_body = 2132017886;

        public static int carlink_diag_vpn_body = 2132017887;

        public static int carlink_diag_vpn_ok = 2132017888;

        public static int carlink_diag_vpn_other = 2132017889;

        public static int carlink_engine_android_auto = 2132017890;

        public static int carlink_engine_carplay = 2132017891;

        public static int carlink_engine_open_carlink = 2132017892;

        public static int carlink_home_aa_on_screen = 2132017893;

        public static int carlink_home_add_phone = 2132017894;

        public static int carlink_home_bluetooth_settings = 2132017895;

        public static int carlink_home_bt_chip_module = 2132017896;

        public static int carlink_home_bt_chip_off = 2132017897;

        public static int carlink_home_bt_chip_on = 2132017898;

        public static int carlink_home_bt_chip_unsupported = 2132017899;

        public static int carlink_home_bt_no_permission = 2132017900;

        public static int carlink_home_bt_off_action = 2132017901;

        public static int carlink_home_bt_off_body = 2132017902;

        public static int carlink_home_bt_off_title = 2132017903;

        public static int carlink_home_cable_body = 2132017904;

        public static int carlink_home_cable_ok = 2132017905;

        public static int carlink_home_cable_only_body = 2132017906;

        public static int carlink_home_cable_only_title = 2132017907;

        public static int carlink_home_cable_title = 2132017908;

        public static int carlink_home_cancel = 2132017909;

        public static int carlink_home_chip_bluetooth = 2132017910;

        public static int carlink_home_chip_network = 2132017911;

        public static int carlink_home_chip_phone = 2132017912;

        public static int carlink_home_connect = 2132017913;

        public static int carlink_home_connected_body = 2132017914;

        public static int carlink_home_connected_title = 2132017915;

        public static int carlink_home_connecting_android_wireless = 2132017916;

        public static int carlink_home_connecting_body = 2132017917;

        public static int carlink_home_connecting_connect_bluetooth = 2132017918;

        public static int carlink_home_connecting_title = 2132017919;

        public static int carlink_home_diagnostics = 2132017920;

        public static int carlink_home_direct_video_action = 2132017921;

        public static int carlink_home_disconnect = 2132017922;

        public static int carlink_home_error_auth_body = 2132017923;

        public static int carlink_home_error_auth_title = 2132017924;

        public static int carlink_home_error_bluetooth_body = 2132017925;

        public static int carlink_home_error_bluetooth_title = 2132017926;

        public static int carlink_home_error_bt_off_body = 2132017927;

        public static int carlink_home_error_bt_off_title = 2132017928;

        public static int carlink_home_error_engine_body = 2132017929;

        public static int carlink_home_error_engine_title = 2132017930;

        public static int carlink_home_error_external_bt_body = 2132017931;

        public static int carlink_home_error_external_bt_title = 2132017932;

        public static int carlink_home_error_external_module_body = 2132017933;

        public static int carlink_home_error_external_module_title = 2132017934;

        public static int carlink_home_error_hotspot_details_body = 2132017935;

        public static int carlink_home_error_hotspot_details_title = 2132017936;

        public static int carlink_home_error_hotspot_off_body = 2132017937;

        public static int carlink_home_error_hotspot_off_body_no_direct = 2132017938;

        public static int carlink_home_error_hotspot_off_title = 2132017939;

        public static int carlink_home_error_hu_server_body = 2132017940;

        public static int carlink_home_error_hu_server_stuck_body = 2132017941;

        public static int carlink_home_error_hu_server_stuck_title = 2132017942;

        public static int carlink_home_error_hu_server_title = 2132017943;

        public static int carlink_home_error_iphone_body = 2132017944;

        public static int carlink_home_error_iphone_title = 2132017945;

        public static int carlink_home_error_location_off_body = 2132017946;

        public static int carlink_home_error_location_off_title = 2132017947;

        public static int carlink_home_error_no_answer_body = 2132017948;

        public static int carlink_home_error_no_answer_title = 2132017949;

        public static int carlink_home_error_not_paired_body = 2132017950;

        public static int carlink_home_error_not_paired_title = 2132017951;

        public static int carlink_home_error_overlay_body = 2132017952;

        public static int carlink_home_error_overlay_title = 2132017953;

        public static int carlink_home_error_pairing_lost_body = 2132017954;

        public static int carlink_home_error_pairing_lost_phone = 2132017955;

        public static int carlink_home_error_pairing_lost_title = 2132017956;

        public static int carlink_home_error_permissions_body = 2132017957;

        public static int carlink_home_error_permissions_title = 2132017958;

        public static int carlink_home_error_refused_body = 2132017959;

        public static int carlink_home_error_refused_title = 2132017960;

        public static int carlink_home_error_unreached_body = 2132017961;

        public static int carlink_home_error_unreached_title = 2132017962;

        public static int carlink_home_error_usb_body = 2132017963;

        public static int carlink_home_error_usb_title = 2132017964;

        public static int carlink_home_error_vpn_body = 2132017965;

        public static int carlink_home_error_vpn_title = 2132017966;

        public static int carlink_home_error_weak_body = 2132017967;

        public static int carlink_home_error_weak_title = 2132017968;

        public static int carlink_home_error_wifi_details_body = 2132017969;

        public static int carlink_home_error_wifi_details_title = 2132017970;

        public static int carlink_home_error_wifi_not_joined_body = 2132017971;

        public static int carlink_home_error_wifi_not_joined_title = 2132017972;

        public static int carlink_home_error_wifi_off_body = 2132017973;

        public static int carlink_home_error_wifi_off_title = 2132017974;

        public static int carlink_home_error_wifi_phone_off_body = 2132017975;

        public static int carlink_home_error_wifi_phone_off_title = 2132017976;

        public static int carlink_home_eyebrow_connected = 2132017977;

        public static int carlink_home_eyebrow_connecting = 2132017978;

        public static int carlink_home_eyebrow_not_answering = 2132017979;

        public static int carlink_home_eyebrow_problem = 2132017980;

        public static int carlink_home_eyebrow_ready = 2132017981;

        public static int carlink_home_eyebrow_setup = 2132017982;

        public static int carlink_home_fail_step_bluetooth = 2132017983;

        public static int carlink_home_fail_step_cable = 2132017984;

        public static int carlink_home_fail_step_handshake = 2132017985;

        public static int carlink_home_fail_step_link = 2132017986;

        public static int carlink_home_fail_step_picture = 2132017987;

        public static int carlink_home_fail_step_wifi = 2132017988;

        public static int carlink_home_fix_allow = 2132017989;

        public static int carlink_home_fix_open_hotspot = 2132017990;

        public static int carlink_home_fix_open_settings = 2132017991;

        public static int carlink_home_fix_open_wifi = 2132017992;

        public static int carlink_home_fix_turn_on = 2132017993;

        public static int carlink_home_fix_use_direct = 2132017994;

        public static int carlink_home_forget_action = 2132017995;

        public static int carlink_home_forget_body = 2132017996;

        public static int carlink_home_forget_title = 2132017997;

        public static int carlink_home_how_to_connect = 2132017998;

        public static int carlink_home_kind_android = 2132017999;

        public static int carlink_home_kind_iphone = 2132018000;

        public static int carlink_home_kind_title = 2132018001;

        public static int carlink_home_net_direct = 2132018002;

        public static int carlink_home_net_hotspot = 2132018003;

        public static int carlink_home_net_same_wifi = 2132018004;

        public static int carlink_home_net_same_wifi_named = 2132018005;

        public static int carlink_home_net_server = 2132018006;

        public static int carlink_home_network_sheet_now = 2132018007;

        public static int carlink_home_network_sheet_title = 2132018008;

        public static int carlink_home_new_android = 2132018009;

        public static int carlink_home_new_iphone = 2132018010;

        public static int carlink_home_no_phones = 2132018011;

        public static int carlink_home_not_answering_body_android = 2132018012;

        public static int carlink_home_not_answering_body_iphone = 2132018013;

        public static int carlink_home_not_answering_body_usb = 2132018014;

        public static int carlink_home_not_answering_title = 2132018015;

        public static int carlink_home_not_answering_title_iphone = 2132018016;

        public static int carlink_home_open_aa_settings = 2132018017;

        public static int carlink_home_open_bluetooth_settings = 2132018018;

        public static int carlink_home_open_settings = 2132018019;

        public static int carlink_home_pair_action = 2132018020;

        public static int carlink_home_path_direct = 2132018021;

        public static int carlink_home_path_hotspot = 2132018022;

        public static int carlink_home_path_same_wifi = 2132018023;

        public static int carlink_home_path_server = 2132018024;

        public static int carlink_home_path_usb = 2132018025;

        public static int carlink_home_paused = 2132018026;

        public static int carlink_home_permission_action = 2132018027;

        public static int carlink_home_permission_body = 2132018028;

        public static int carlink_home_permission_title = 2132018029;

        public static int carlink_home_phone_connected = 2132018030;

        public static int carlink_home_phone_not_nearby = 2132018031;

        public static int carlink_home_phones_hint = 2132018032;

        public static int carlink_home_phones_title = 2132018033;

        public static int carlink_home_ready_body = 2132018034;

        public static int carlink_home_ready_module_body = 2132018035;

        public static int carlink_home_ready_phone_body = 2132018036;

        public static int carlink_home_ready_phone_title = 2132018037;

        public static int carlink_home_ready_title = 2132018038;

        public static int carlink_home_report_expand = 2132018039;

        public static int carlink_home_report_scan = 2132018040;

        public static int carlink_home_resume = 2132018041;

        public static int carlink_home_return = 2132018042;

        public static int carlink_home_same_wifi_enter = 2132018043;

        public static int carlink_home_same_wifi_invalid = 2132018044;

        public static int carlink_home_same_wifi_password = 2132018045;

        public static int carlink_home_same_wifi_save = 2132018046;

        public static int carlink_home_same_wifi_title = 2132018047;

        public static int carlink_home_server_waiting = 2132018048;

        public static int carlink_home_settings = 2132018049;

        public static int carlink_home_step_answered = 2132018050;

        public static int carlink_home_step_linking = 2132018051;

        public static int carlink_home_step_of = 2132018052;

        public static int carlink_home_step_picture = 2132018053;

        public static int carlink_home_step_reaching = 2132018054;

        public static int carlink_home_switch_action = 2132018055;

        public static int carlink_home_switch_body = 2132018056;

        public static int carlink_home_switch_title = 2132018057;

        public static int carlink_home_try_again = 2132018058;

        public static int carlink_home_usual = 2132018059;

        public static int carlink_home_usual_by_cable = 2132018060;

        public static int carlink_home_usual_by_path = 2132018061;

        public static int carlink_home_wifi_dialog_body = 2132018062;

        public static int carlink_home_wifi_dialog_title = 2132018063;

        public static int carlink_notice_call_microphone = 2132018064;

        public static int carlink_notice_fresh_wifi = 2132018065;

        public static int carlink_notice_no_picture = 2132018066;

        public static int carlink_notice_not_answering = 2132018067;

        public static int carlink_notice_phone_iphone = 2132018068;

        public static int carlink_notice_phone_other = 2132018069;

        public static int carlink_notice_replug = 2132018070;

        public static int carlink_notice_restart_usb = 2132018071;

        public static int carlink_notice_retry = 2132018072;

        public static int carlink_notice_retry_bluetooth = 2132018073;

        public static int carlink_notice_retry_dropped = 2132018074;

        public static int carlink_notice_retry_plain = 2132018075;

        public static int carlink_notice_retry_refused = 2132018076;

        public static int carlink_notice_retry_unreached = 2132018077;

        public static int carlink_notice_retry_usb = 2132018078;

        public static int carlink_notice_slow_handshake = 2132018079;

        public static int carlink_notice_slow_linking = 2132018080;

        public static int carlink_notice_slow_picture = 2132018081;

        public static int carlink_notice_slow_reaching = 2132018082;

        public static int carlink_notice_try_direct = 2132018083;

        public static int carlink_notice_try_hotspot = 2132018084;

        public static int carlink_notice_try_other = 2132018085;

        public static int carlink_notice_try_same_wifi = 2132018086;

        public static int carlink_notice_wake = 2132018087;

        public static int carlink_notification_channel_android_auto = 2132018088;

        public static int carlink_overlay_open_app_ops = 2132018089;

        public static int carlink_overlay_screen_unavailable = 2132018090;

        public static int carlink_repair_action = 2132018091;

        public static int carlink_repair_body = 2132018092;

        public static int carlink_repair_confirm = 2132018093;

        public static int carlink_repair_settings_detail = 2132018094;

        public static int carlink_repair_title = 2132018095;

        public static int carlink_report_action = 2132018096;

        public static int carlink_report_already_sent = 2132018097;

        public static int carlink_report_cancel = 2132018098;

        public static int carlink_report_done = 2132018099;

        public static int carlink_report_field_car_brand = 2132018100;

        public static int carlink_report_field_connection = 2132018101;

        public static int carlink_report_field_phone = 2132018102;

        public static int carlink_report_field_projection = 2132018103;

        public static int carlink_report_field_screen = 2132018104;

        public static int carlink_report_field_title = 2132018105;

        public static int carlink_report_field_version = 2132018106;

        public static int carlink_report_field_what_happened = 2132018107;

        public static int carlink_report_full_log = 2132018108;

        public static int carlink_report_included = 2132018109;

        public static int carlink_report_intro = 2132018110;

        public static int carlink_report_open = 2132018111;

        public static int carlink_report_open_again = 2132018112;

        public static int carlink_report_preparing = 2132018113;

        public static int carlink_report_public = 2132018114;

        public static int carlink_report_qr_a11y = 2132018115;

        public static int carlink_report_qr_body = 2132018116;

        public static int carlink_report_qr_log = 2132018117;

        public static int carlink_report_qr_simple = 2132018118;

        public static int carlink_report_qr_title = 2132018119;

        public static int carlink_report_qr_with_log = 2132018120;

        public static int carlink_report_sign_in = 2132018121;

        public static int carlink_report_title = 2132018122;

        public static int carlink_report_update_action = 2132018123;

        public static int carlink_report_update_first = 2132018124;

        public static int carlink_restore_action = 2132018125;

        public static int carlink_restore_body = 2132018126;

        public static int carlink_restore_body_dated = 2132018127;

        public static int carlink_restore_confirm = 2132018128;

        public static int carlink_restore_detail = 2132018129;

        public static int carlink_restore_done = 2132018130;

        public static int carlink_restore_error_body = 2132018131;

        public static int carlink_restore_error_ok = 2132018132;

        public static int carlink_restore_error_title = 2132018133;

        public static int carlink_restore_passwords_kept = 2132018134;

        public static int carlink_restore_title = 2132018135;

        public static int carlink_seconds_short = 2132018136;

        public static int carlink_settings_aa_back = 2132018137;

        public static int carlink_settings_aa_back_detail = 2132018138;

        public static int carlink_settings_aa_on_screen = 2132018139;

        public static int carlink_settings_aa_on_screen_detail = 2132018140;

        public static int carlink_settings_aa_on_screen_unsupported = 2132018141;

        public static int carlink_settings_about = 2132018142;

        public static int carlink_settings_about_open = 2132018143;

        public static int carlink_settings_about_summary = 2132018144;

        public static int carlink_settings_advanced = 2132018145;

        public static int carlink_settings_advanced_detail = 2132018146;

        public static int carlink_settings_appearance = 2132018147;

        public static int carlink_settings_appearance_dark = 2132018148;

        public static int carlink_settings_appearance_dark_detail = 2132018149;

        public static int carlink_settings_appearance_detail = 2132018150;

        public static int carlink_settings_appearance_follow = 2132018151;

        public static int carlink_settings_appearance_follow_detail = 2132018152;

        public static int carlink_settings_appearance_light = 2132018153;

        public static int carlink_settings_appearance_light_detail = 2132018154;

        public static int carlink_settings_applies_next = 2132018155;

        public static int carlink_settings_audio_delay = 2132018156;

        public static int carlink_settings_audio_delay_detail = 2132018157;

        public static int carlink_settings_audio_delay_high = 2132018158;

        public static int carlink_settings_audio_delay_high_detail = 2132018159;

        public static int carlink_settings_audio_delay_low = 2132018160;

        public static int carlink_settings_audio_delay_low_detail = 2132018161;

        public static int carlink_settings_audio_delay_normal = 2132018162;

        public static int carlink_settings_audio_delay_normal_detail = 2132018163;

        public static int carlink_settings_auto_bluetooth = 2132018164;

        public static int carlink_settings_auto_bluetooth_detail = 2132018165;

        public static int carlink_settings_auto_hotspot = 2132018166;

        public static int carlink_settings_auto_hotspot_detail = 2132018167;

        public static int carlink_settings_auto_usb = 2132018168;

        public static int carlink_settings_auto_usb_detail = 2132018169;

        public static int carlink_settings_autostart_permission = 2132018170;

        public static int carlink_settings_autostart_permission_detail = 2132018171;

        public static int carlink_settings_back = 2132018172;

        public static int carlink_settings_bluetooth = 2132018173;

        public static int carlink_settings_bluetooth_detail = 2132018174;

        public static int carlink_settings_byd = 2132018175;

        public static int carlink_settings_byd_detail = 2132018176;

        public static int carlink_settings_call_stream = 2132018177;

        public static int carlink_settings_call_stream_detail = 2132018178;

        public static int carlink_settings_call_stream_media = 2132018179;

        public static int carlink_settings_call_stream_media_detail = 2132018180;

        public static int carlink_settings_call_stream_phone = 2132018181;

        public static int carlink_settings_call_stream_phone_detail = 2132018182;

        public static int carlink_settings_car_brand = 2132018183;

        public static int carlink_settings_car_brand_detail = 2132018184;

        public static int carlink_settings_car_brand_sheet_body = 2132018185;

        public static int carlink_settings_car_byd = 2132018186;

        public static int carlink_settings_car_byd_extras = 2132018187;

        public static int carlink_settings_car_byd_not_dilink = 2132018188;

        public static int carlink_settings_car_detected = 2132018189;

        public static int carlink_settings_car_explain_byd = 2132018190;

        public static int carlink_settings_car_explain_other = 2132018191;

        public static int carlink_settings_car_generic = 2132018192;

        public static int carlink_settings_car_luxury = 2132018193;

        public static int carlink_settings_car_motorcycles = 2132018194;

        public static int carlink_settings_car_not_chosen = 2132018195;

        public static int carlink_settings_car_other = 2132018196;

        public static int carlink_settings_car_popular = 2132018197;

        public static int carlink_settings_carlink_size = 2132018198;

        public static int carlink_settings_carlink_size_detail = 2132018199;

        public static int carlink_settings_cat_car = 2132018200;

        public static int carlink_settings_cat_car_summary = 2132018201;

        public static int carlink_settings_cat_connection = 2132018202;

        public static int carlink_settings_cat_connection_summary = 2132018203;

        public static int carlink_settings_cat_display = 2132018204;

        public static int carlink_settings_cat_display_summary = 2132018205;

        public static int carlink_settings_cat_general = 2132018206;

        public static int carlink_settings_cat_general_summary = 2132018207;

        public static int carlink_settings_cat_navigation = 2132018208;

        public static int carlink_settings_cat_navigation_summary = 2132018209;

        public static int carlink_settings_cat_sound = 2132018210;

        public static int carlink_settings_cat_sound_summary = 2132018211;

        public static int carlink_settings_close = 2132018212;

        public static int carlink_settings_custom = 2132018213;

        public static int carlink_settings_custom_detail = 2132018214;

        public static int carlink_settings_daynight = 2132018215;

        public static int carlink_settings_daynight_auto = 2132018216;

        public static int carlink_settings_daynight_auto_detail = 2132018217;

        public static int carlink_settings_daynight_day = 2132018218;

        public static int carlink_settings_daynight_day_detail = 2132018219;

        public static int carlink_settings_daynight_detail = 2132018220;

        public static int carlink_settings_daynight_night = 2132018221;

        public static int carlink_settings_daynight_night_detail = 2132018222;

        public static int carlink_settings_daynight_schedule = 2132018223;

        public static int carlink_settings_daynight_schedule_detail = 2132018224;

        public static int carlink_settings_diagnostics = 2132018225;

        public static int carlink_settings_diagnostics_detail = 2132018226;

        public static int carlink_settings_done = 2132018227;

        public static int carlink_settings_drive_left = 2132018228;

        public static int carlink_settings_drive_left_detail = 2132018229;

        public static int carlink_settings_drive_right = 2132018230;

        public static int carlink_settings_drive_right_detail = 2132018231;

        public static int carlink_settings_driving_side = 2132018232;

        public static int carlink_settings_driving_side_detail = 2132018233;

        public static int carlink_settings_duck_directions = 2132018234;

        public static int carlink_settings_duck_directions_detail = 2132018235;

        public static int carlink_settings_external_bt = 2132018236;

        public static int carlink_settings_external_bt_detail = 2132018237;

        public static int carlink_settings_external_bt_fyt_note = 2132018238;

        public static int carlink_settings_floating_switcher = 2132018239;

        public static int carlink_settings_floating_switcher_detail = 2132018240;

        public static int carlink_settings_floating_switcher_permission = 2132018241;

        public static int carlink_settings_floating_switcher_permission_detail = 2132018242;

        public static int carlink_settings_group_about = 2132018243;

        public static int carlink_settings_group_car = 2132018244;

        public static int carlink_settings_group_carlink = 2132018245;

        public static int carlink_settings_group_help = 2132018246;

        public static int carlink_settings_group_levels = 2132018247;

        public static int carlink_settings_group_location = 2132018248;

        public static int carlink_settings_group_microphone = 2132018249;

        public static int carlink_settings_group_phones = 2132018250;

        public static int carlink_settings_group_projection = 2132018251;

        public static int carlink_settings_group_sound = 2132018252;

        public static int carlink_settings_group_start = 2132018253;

        public static int carlink_settings_group_wireless = 2132018254;

        public static int carlink_settings_hotspot = 2132018255;

        public static int carlink_settings_hotspot_applied = 2132018256;

        public static int carlink_settings_hotspot_detail = 2132018257;

        public static int carlink_settings_hotspot_not_applied = 2132018258;

        public static int carlink_settings_hotspot_read = 2132018259;

        public static int carlink_settings_hotspot_reading = 2132018260;

        public static int carlink_settings_hotspot_sheet_body = 2132018261;

        public static int carlink_settings_hotspot_unreadable = 2132018262;

        public static int carlink_settings_interface_size = 2132018263;

        public static int carlink_settings_interface_size_detail = 2132018264;

        public static int carlink_settings_lab = 2132018265;

        public static int carlink_settings_lab_detail = 2132018266;

        public static int carlink_settings_lab_toggle = 2132018267;

        public static int carlink_settings_lab_toggle_detail = 2132018268;

        public static int carlink_settings_layout = 2132018269;

        public static int carlink_settings_layout_auto = 2132018270;

        public static int carlink_settings_layout_auto_detail = 2132018271;

        public static int carlink_settings_layout_car = 2132018272;

        public static int carlink_settings_layout_car_detail = 2132018273;

        public static int carlink_settings_layout_detail = 2132018274;

        public static int carlink_settings_layout_handheld = 2132018275;

        public static int carlink_settings_layout_handheld_detail = 2132018276;

        public static int carlink_settings_level_calls = 2132018277;

        public static int carlink_settings_level_calls_detail = 2132018278;

        public static int carlink_settings_level_db = 2132018279;

        public static int carlink_settings_level_media = 2132018280;

        public static int carlink_settings_level_media_detail = 2132018281;

        public static int carlink_settings_level_navigation = 2132018282;

        public static int carlink_settings_level_navigation_detail = 2132018283;

        public static int carlink_settings_level_normal = 2132018284;

        public static int carlink_settings_level_sheet_body = 2132018285;

        public static int carlink_settings_loading = 2132018286;

        public static int carlink_settings_location = 2132018287;

        public static int carlink_settings_location_detail = 2132018288;

        public static int carlink_settings_method = 2132018289;

        public static int carlink_settings_method_auto = 2132018290;

        public static int carlink_settings_method_auto_detail = 2132018291;

        public static int carlink_settings_method_detail = 2132018292;

        public static int carlink_settings_method_direct = 2132018293;

        public static int carlink_settings_method_direct_detail = 2132018294;

        public static int carlink_settings_method_hotspot = 2132018295;

        public static int carlink_settings_method_hotspot_detail = 2132018296;

        public static int carlink_settings_method_same_wifi = 2132018297;

        public static int carlink_settings_method_same_wifi_detail = 2132018298;

        public static int carlink_settings_method_server = 2132018299;

        public static int carlink_settings_method_server_detail = 2132018300;

        public static int carlink_settings_method_sheet_body = 2132018301;

        public static int carlink_settings_mic_gain = 2132018302;

        public static int carlink_settings_mic_gain_detail = 2132018303;

        public static int carlink_settings_mic_gain_sheet_body = 2132018304;

        public static int carlink_settings_night_end = 2132018305;

        public static int carlink_settings_night_start = 2132018306;

        public static int carlink_settings_not_set = 2132018307;

        public static int carlink_settings_paused_body = 2132018308;

        public static int carlink_settings_paused_title = 2132018309;

        public static int carlink_settings_permissions = 2132018310;

        public static int carlink_settings_permissions_detail = 2132018311;

        public static int carlink_settings_picture = 2132018312;

        public static int carlink_settings_picture_auto = 2132018313;

        public static int carlink_settings_picture_auto_detail = 2132018314;

        public static int carlink_settings_picture_balanced = 2132018315;

        public static int carlink_settings_picture_balanced_detail = 2132018316;

        public static int carlink_settings_picture_best = 2132018317;

        public static int carlink_settings_picture_best_detail = 2132018318;

        public static int carlink_settings_picture_detail = 2132018319;

        public static int carlink_settings_picture_light = 2132018320;

        public static int carlink_settings_picture_light_detail = 2132018321;

        public static int carlink_settings_rendering = 2132018322;

        public static int carlink_settings_rendering_auto = 2132018323;

        public static int carlink_settings_rendering_auto_detail_full = 2132018324;

        public static int carlink_settings_rendering_auto_detail_lite = 2132018325;

        public static int carlink_settings_rendering_auto_value = 2132018326;

        public static int carlink_settings_rendering_detail = 2132018327;

        public static int carlink_settings_rendering_full = 2132018328;

        public static int carlink_settings_rendering_full_detail = 2132018329;

        public static int carlink_settings_rendering_lite = 2132018330;

        public static int carlink_settings_rendering_lite_detail = 2132018331;

        public static int carlink_settings_resume = 2132018332;

        public static int carlink_settings_resume_music = 2132018333;

        public static int carlink_settings_resume_music_detail = 2132018334;

        public static int carlink_settings_root = 2132018335;

        public static int carlink_settings_root_detail = 2132018336;

        public static int carlink_settings_root_unavailable = 2132018337;

        public static int carlink_settings_same_wifi = 2132018338;

        public static int carlink_settings_same_wifi_detail = 2132018339;

        public static int carlink_settings_same_wifi_sheet_body = 2132018340;

        public static int carlink_settings_same_wifi_wired = 2132018341;

        public static int carlink_settings_same_wifi_wired_detail = 2132018342;

        public static int carlink_settings_setup_again = 2132018343;

        public static int carlink_settings_setup_again_detail = 2132018344;

        public static int carlink_settings_show_advanced = 2132018345;

        public static int carlink_settings_show_advanced_detail = 2132018346;

        public static int carlink_settings_size_default = 2132018347;

        public static int carlink_settings_size_extra_large = 2132018348;

        public static int carlink_settings_size_extra_large_detail = 2132018349;

        public static int carlink_settings_size_large = 2132018350;

        public static int carlink_settings_size_large_detail = 2132018351;

        public static int carlink_settings_size_medium = 2132018352;

        public static int carlink_settings_size_medium_detail = 2132018353;

        public static int carlink_settings_size_small = 2132018354;

        public static int carlink_settings_size_small_detail = 2132018355;

        public static int carlink_settings_sound = 2132018356;

        public static int carlink_settings_sound_bluetooth = 2132018357;

        public static int carlink_settings_sound_bluetooth_detail = 2132018358;

        public static int carlink_settings_sound_carlink = 2132018359;

        public static int carlink_settings_sound_carlink_detail = 2132018360;

        public static int carlink_settings_sound_detail = 2132018361;

        public static int carlink_settings_start_boot = 2132018362;

        public static int carlink_settings_start_boot_detail = 2132018363;

        public static int carlink_settings_time_earlier = 2132018364;

        public static int carlink_settings_time_later = 2132018365;

        public static int carlink_settings_title = 2132018366;

        public static int carlink_settings_version = 2132018367;

        public static int carlink_settings_wifi_forget = 2132018368;

        public static int carlink_settings_wifi_hide = 2132018369;

        public static int carlink_settings_wifi_name = 2132018370;

        public static int carlink_settings_wifi_name_error = 2132018371;

        public static int carlink_settings_wifi_password = 2132018372;

        public static int carlink_settings_wifi_password_error = 2132018373;

        public static int carlink_settings_wifi_save = 2132018374;

        public static int carlink_settings_wifi_show = 2132018375;

        public static int carlink_settings_wifi_use_current = 2132018376;

        public static int carlink_setup_back = 2132018377;

        public static int carlink_setup_car_body = 2132018378;

        public static int carlink_setup_car_eyebrow = 2132018379;

        public static int carlink_setup_car_title = 2132018380;

        public static int carlink_setup_close = 2132018381;

        public static int carlink_setup_continue = 2132018382;

        public static int carlink_setup_done_access = 2132018383;

        public static int carlink_setup_done_access_all = 2132018384;

        public static int carlink_setup_done_access_missing = 2132018385;

        public static int carlink_setup_done_action = 2132018386;

        public static int carlink_setup_done_body_none = 2132018387;

        public static int carlink_setup_done_body_phone = 2132018388;

        public static int carlink_setup_done_car = 2132018389;

        public static int carlink_setup_done_eyebrow = 2132018390;

        public static int carlink_setup_done_phone = 2132018391;

        public static int carlink_setup_done_phone_none = 2132018392;

        public static int carlink_setup_done_phone_value = 2132018393;

        public static int carlink_setup_done_title = 2132018394;

        public static int carlink_setup_pair_accept_android = 2132018395;

        public static int carlink_setup_pair_accept_android_body = 2132018396;

        public static int carlink_setup_pair_accept_iphone = 2132018397;

        public static int carlink_setup_pair_accept_iphone_body = 2132018398;

        public static int carlink_setup_pair_bt_off_body = 2132018399;

        public static int carlink_setup_pair_bt_off_title = 2132018400;

        public static int carlink_setup_pair_bt_on = 2132018401;

        public static int carlink_setup_pair_cable = 2132018402;

        public static int carlink_setup_pair_cable_body = 2132018403;

        public static int carlink_setup_pair_cable_prompts = 2132018404;

        public static int carlink_setup_pair_cable_title = 2132018405;

        public static int carlink_setup_pair_cable_waiting = 2132018406;

        public static int carlink_setup_pair_connect_known = 2132018407;

        public static int carlink_setup_pair_connected_body = 2132018408;

        public static int carlink_setup_pair_connected_title = 2132018409;

        public static int carlink_setup_pair_external_bt = 2132018410;

        public static int carlink_setup_pair_eyebrow = 2132018411;

        public static int carlink_setup_pair_failed_body = 2132018412;

        public static int carlink_setup_pair_failed_title = 2132018413;

        public static int carlink_setup_pair_found = 2132018414;

        public static int carlink_setup_pair_found_android = 2132018415;

        public static int carlink_setup_pair_found_iphone = 2132018416;

        public static int carlink_setup_pair_kind_body = 2132018417;

        public static int carlink_setup_pair_kind_title = 2132018418;

        public static int carlink_setup_pair_known = 2132018419;

        public static int carlink_setup_pair_make_visible = 2132018420;

        public static int carlink_setup_pair_name_label = 2132018421;

        public static int carlink_setup_pair_name_unknown = 2132018422;

        public static int carlink_setup_pair_not_visible = 2132018423;

        public static int carlink_setup_pair_other = 2132018424;

        public static int carlink_setup_pair_pairing_body = 2132018425;

        public static int carlink_setup_pair_pairing_title = 2132018426;

        public static int carlink_setup_pair_pairing_title_unnamed = 2132018427;

        public static int carlink_setup_pair_skip = 2132018428;

        public static int carlink_setup_pair_visible = 2132018429;

        public static int carlink_setup_pair_waiting_body = 2132018430;

        public static int carlink_setup_pair_waiting_title = 2132018431;

        public static int carlink_setup_pair_waiting_title_unnamed = 2132018432;

        public static int carlink_setup_pair_wireless = 2132018433;

        public static int carlink_setup_perm_battery = 2132018434;

        public static int carlink_setup_perm_battery_detail = 2132018435;

        public static int carlink_setup_perm_bluetooth = 2132018436;

        public static int carlink_setup_perm_bluetooth_detail = 2132018437;

        public static int carlink_setup_perm_local_network = 2132018438;

        public static int carlink_setup_perm_local_network_detail = 2132018439;

        public static int carlink_setup_perm_location = 2132018440;

        public static int carlink_setup_perm_location_detail = 2132018441;

        public static int carlink_setup_perm_microphone = 2132018442;

        public static int carlink_setup_perm_microphone_detail = 2132018443;

        public static int carlink_setup_perm_notifications = 2132018444;

        public static int carlink_setup_perm_notifications_detail = 2132018445;

        public static int carlink_setup_perm_overlay = 2132018446;

        public static int carlink_setup_perm_overlay_detail = 2132018447;

        public static int carlink_setup_perm_vpn = 2132018448;

        public static int carlink_setup_perm_vpn_detail = 2132018449;

        public static int carlink_setup_perm_wifi = 2132018450;

        public static int carlink_setup_perm_wifi_detail = 2132018451;

        public static int carlink_setup_permission_allow = 2132018452;

        public static int carlink_setup_permission_allowed = 2132018453;

        public static int carlink_setup_permission_optional = 2132018454;

        public static int carlink_setup_permission_recommended = 2132018455;

        public static int carlink_setup_permissions_all = 2132018456;

        public static int carlink_setup_permissions_body = 2132018457;

        public static int carlink_setup_permissions_done = 2132018458;

        public static int carlink_setup_permissions_eyebrow = 2132018459;

        public static int carlink_setup_permissions_missing = 2132018460;

        public static int carlink_setup_permissions_title = 2132018461;

        public static int carlink_setup_plan_access = 2132018462;

        public static int carlink_setup_plan_access_detail = 2132018463;

        public static int carlink_setup_plan_car = 2132018464;

        public static int carlink_setup_plan_car_detail = 2132018465;

        public static int carlink_setup_plan_pair = 2132018466;

        public static int carlink_setup_plan_pair_detail = 2132018467;

        public static int carlink_setup_size_body = 2132018468;

        public static int carlink_setup_size_eyebrow = 2132018469;

        public static int carlink_setup_size_title = 2132018470;

        public static int carlink_setup_step_car = 2132018471;

        public static int carlink_setup_step_done = 2132018472;

        public static int carlink_setup_step_of = 2132018473;

        public static int carlink_setup_step_pair = 2132018474;

        public static int carlink_setup_step_permissions = 2132018475;

        public static int carlink_setup_step_welcome = 2132018476;

        public static int carlink_setup_title = 2132018477;

        public static int carlink_setup_welcome_body = 2132018478;

        public static int carlink_setup_welcome_eyebrow = 2132018479;

        public static int carlink_setup_welcome_start = 2132018480;

        public static int carlink_setup_welcome_title = 2132018481;

        public static int carlink_state_off = 2132018482;

        public static int carlink_state_on = 2132018483;

        public static int carlink_state_selected = 2132018484;

        public static int carlink_switch_body = 2132018485;

        public static int carlink_switch_confirm = 2132018486;

        public static int carlink_switch_how = 2132018487;

        public static int carlink_switch_keep = 2132018488;

        public static int carlink_switch_title = 2132018489;

        public static int carlink_switch_via_usb = 2132018490;

        public static int carlink_switch_via_wireless = 2132018491;

        public static int carlink_switcher_back = 2132018492;

        public static int carlink_switcher_bubble = 2132018493;

        public static int carlink_switcher_bubble_action = 2132018494;

        public static int carlink_switcher_close = 2132018495;

        public static int carlink_switcher_connected_for = 2132018496;

        public static int carlink_switcher_custom_size = 2132018497;

        public static int carlink_switcher_custom_size_aa = 2132018498;

        public static int carlink_switcher_custom_size_apply = 2132018499;

        public static int carlink_switcher_custom_size_carplay = 2132018500;

        public static int carlink_switcher_dimmer = 2132018501;

        public static int carlink_switcher_dimmer_level = 2132018502;

        public static int carlink_switcher_dimmer_off = 2132018503;

        public static int carlink_switcher_home = 2132018504;

        public static int carlink_switcher_next_connection = 2132018505;

        public static int carlink_switcher_night = 2132018506;

        public static int carlink_switcher_night_next = 2132018507;

        public static int carlink_switcher_no_phones = 2132018508;

        public static int carlink_switcher_no_phones_hint = 2132018509;

        public static int carlink_switcher_not_now = 2132018510;

        public static int carlink_switcher_phone_fallback = 2132018511;

        public static int carlink_switcher_size_pending = 2132018512;

        public static int carlink_switcher_size_percent = 2132018513;

        public static int carlink_switcher_size_reconnect = 2132018514;

        public static int carlink_switcher_size_reconnects = 2132018515;

        public static int carlink_switcher_size_upright = 2132018516;

        public static int carlink_switcher_stereo_home = 2132018517;

        public static int carlink_switcher_stereo_home_value = 2132018518;

        public static int carlink_switcher_switch_title = 2132018519;

        public static int carlink_switcher_switching = 2132018520;

        public static int carlink_transport_cable = 2132018521;

        public static int carlink_transport_connected_cable = 2132018522;

        public static int carlink_transport_connected_wireless = 2132018523;

        public static int carlink_transport_connecting_cable = 2132018524;

        public static int carlink_transport_connecting_wireless = 2132018525;

        public static int carlink_transport_plugged_in = 2132018526;

        public static int carlink_transport_usb = 2132018527;

        public static int carlink_transport_usb_cable = 2132018528;

        public static int carlink_transport_wireless = 2132018529;

        public static int carlink_transport_with_path = 2132018530;

        public static int carlink_update_available_title = 2132018531;

        public static int carlink_update_cancel = 2132018532;

        public static int carlink_update_close = 2132018533;

        public static int carlink_update_download = 2132018534;

        public static int carlink_update_download_body = 2132018535;

        public static int carlink_update_downloading_title = 2132018536;

        public static int carlink_update_error_checksum = 2132018537;

        public static int carlink_update_error_checksum_missing = 2132018538;

        public static int carlink_update_error_download = 2132018539;

        public static int carlink_update_error_install = 2132018540;

        public static int carlink_update_error_install_cancelled = 2132018541;

        public static int carlink_update_error_install_detail = 2132018542;

        public static int carlink_update_error_not_newer = 2132018543;

        public static int carlink_update_error_package = 2132018544;

        public static int carlink_update_error_signer = 2132018545;

        public static int carlink_update_error_unreadable = 2132018546;

        public static int carlink_update_failed_title = 2132018547;

        public static int carlink_update_ignore = 2132018548;

        public static int carlink_update_installed = 2132018549;

        public static int carlink_update_installing_body = 2132018550;

        public static int carlink_update_installing_title = 2132018551;

        public static int carlink_update_later = 2132018552;

        public static int carlink_update_no_notes = 2132018553;

        public static int carlink_update_open_settings = 2132018554;

        public static int carlink_update_permission_body = 2132018555;

        public static int carlink_update_permission_title = 2132018556;

        public static int carlink_update_progress = 2132018557;

        public static int carlink_update_progress_unknown = 2132018558;

        public static int carlink_update_try_again = 2132018559;

        public static int carlink_update_verifying_body = 2132018560;

        public static int carlink_update_verifying_title = 2132018561;

        public static int carlink_update_version = 2132018562;

        public static int carlink_update_whats_new = 2132018563;

        public static int carlink_wheel_action_answer = 2132018564;

        public static int carlink_wheel_action_hang_up = 2132018565;

        public static int carlink_wheel_action_next = 2132018566;

        public static int carlink_wheel_action_play_pause = 2132018567;

        public static int carlink_wheel_action_previous = 2132018568;

        public static int carlink_wheel_action_voice = 2132018569;

        public static int carlink_wheel_action_voice_detail = 2132018570;

        public static int carlink_wheel_key_cancel = 2132018571;

        public static int carlink_wheel_key_learn = 2132018572;

        public static int carlink_wheel_key_reset = 2132018573;

        public static int carlink_wheel_key_timed_out = 2132018574;

        public static int carlink_wheel_key_unnamed = 2132018575;

        public static int carlink_wheel_key_value = 2132018576;

        public static int carlink_wheel_key_waiting = 2132018577;

        public static int carlink_wheel_key_waiting_for = 2132018578;

        public static int carlink_wheel_key_waiting_note = 2132018579;

        public static int carlink_wheel_keys = 2132018580;

        public static int carlink_wheel_keys_detail = 2132018581;

        public static int carlink_wheel_keys_sheet_body = 2132018582;

        public static int carplay_settings = 2132018621;

        public static int cluster_waiting_for_map = 2132018750;

        public static int could_not_start_carplay_return_to_diplay_and_check_app_per = 2132018838;

        public static int diplay = 2132018934;

        public static int existing_wifi_instructions = 2132018996;

        public static int exit_dialog_background = 2132019004;

        public static int exit_dialog_stop = 2132019007;

        public static int exit_dialog_title = 2132019008;

        public static int gesture_hint = 2132019137;

        public static int j8_debug_menu = 2132019264;

        public static int j8_phone_prefer = 2132019265;

        public static int j8_phone_preferred = 2132019266;

        public static int notification_channel_launch = 2132019661;

        public static int notification_open = 2132019662;

        public static int notification_phone_ready = 2132019663;

        public static int notification_service_running = 2132019665;

        public static int open_diplay_settings_hint = 2132019751;

        public static int setup_error_auth = 2132020309;

        public static int side_panel_full_screen = 2132020401;

        public static int wheel_key_service_description = 2132020678;

        public static int wheel_key_service_label = 2132020679;

        public static int carlink_failure_recovery_status = 2132020680;

        public static int carlink_home_cable_reachable_body = 2132020681;

        public static int carlink_home_cable_reachable_title = 2132020682;

        public static int carlink_home_cableonly_body = 2132020683;

        public static int carlink_home_cableonly_help_firmware = 2132020684;

        public static int carlink_home_cableonly_help_gesture = 2132020685;

        public static int carlink_home_cableonly_help_link = 2132020686;

        public static int carlink_home_cableonly_help_model = 2132020687;

        public static int carlink_home_cableonly_help_title = 2132020688;

        public static int carlink_home_cableonly_title = 2132020689;

        public static int carlink_home_carplay_idle = 2132020690;

        public static int carlink_home_carplay_later = 2132020691;

        public static int carlink_home_carplay_resuming = 2132020692;

        public static int carlink_home_choose_another = 2132020693;

        public static int carlink_home_connecting = 2132020694;

        public static int carlink_home_edit_saved_wifi = 2132020695;

        public static int carlink_home_engine_listening = 2132020696;

        public static int carlink_home_hotspot_description2 = 2132020697;

        public static int carlink_home_pair_phone = 2132020698;

        public static int carlink_home_phone_wifi = 2132020699;

        public static int carlink_home_replug = 2132020700;

        public static int carlink_home_retry = 2132020701;

        public static int carlink_home_retry_auto = 2132020702;

        public static int carlink_home_retry_cable = 2132020703;

        public static int carlink_home_switch_wireless_qr = 2132020704;

        public static int carlink_home_transport_wireless = 2132020705;

        public static int carlink_home_use_wireless = 2132020706;

        public static int carlink_home_wifi_cancel = 2132020707;

        public static int carlink_home_wifi_dialog_description = 2132020708;

        public static int carlink_home_wifi_dialog_description2 = 2132020709;

        public static int carlink_home_wifi_network_name_header = 2132020710;

        public static int carlink_home_wifi_password = 2132020711;

        public static int carlink_home_wifi_password_description = 2132020712;

        public static int carlink_home_wifi_password_error = 2132020713;

        public static int carlink_home_wifi_password_header = 2132020714;

        public static int carlink_home_wifi_password_short = 2132020715;

        public static int carlink_home_wifi_save_to_dongle = 2132020716;

        public static int carlink_native_phone_repair = 2132020717;

        public static int carlink_settings_about_group = 2132020718;

        public static int carlink_settings_app_group = 2132020719;

        public static int carlink_settings_apply_next_connection = 2132020720;

        public static int carlink_settings_audio_output = 2132020721;

        public static int carlink_settings_autostart_missing = 2132020722;

        public static int carlink_settings_autostart_needed = 2132020723;

        public static int carlink_settings_autostart_ok = 2132020724;

        public static int carlink_settings_autostart_sub = 2132020725;

        public static int carlink_settings_battery_unrestricted = 2132020726;

        public static int carlink_settings_call_volume = 2132020727;

        public static int carlink_settings_calls = 2132020728;

        public static int carlink_settings_car = 2132020729;

        public static int carlink_settings_display = 2132020730;

        public static int carlink_settings_essentials_group = 2132020731;

        public static int carlink_settings_item_autostart = 2132020732;

        public static int carlink_settings_media = 2132020733;

        public static int carlink_settings_media_volume = 2132020734;

        public static int carlink_settings_navigation = 2132020735;

        public static int carlink_settings_timeout_minutes = 2132020736;

        public static int carlink_settings_version_format = 2132020737;

        public static int carlink_setup_pair_error = 2132020738;

        public static int carlink_setup_scan = 2132020739;

        public static int carlink_switcher_android_auto_page = 2132020740;

        public static int carlink_switcher_capability_apply = 2132020741;

        public static int carlink_switcher_cd_active_connection = 2132020742;

        public static int carlink_switcher_custom = 2132020743;

        public static int carlink_switcher_disconnect = 2132020744;

        public static int carlink_switcher_pair_add = 2132020745;

        public static int carlink_switcher_pair_body = 2132020746;

        public static int carlink_switcher_pair_title = 2132020747;

        public static int carlink_switcher_plugged_in = 2132020748;

        public static int carlink_switcher_tap_to_plug_in = 2132020749;
    }

    public static final class style {

        private style() {}

        public static int Theme_CarLink = 2132083291;

        public static int Theme_CarLink_Starting = 2132083293;
    }

    public static final class xml {

        private xml() {}

        public static int carlink_data_extraction_rules = 2132213763;

        public static int carlink_file_paths = 2132213764;

        public static int j8_media_capabilities = 2132213768;

        public static int locales_config = 2132213769;
    }
}
