package com.privinor.core;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int advanced_aa_separate_title = 2132017260;

        public static int advanced_aa_separate_detail = 2132017259;

        public static int advanced_aa_quick_reconnect_title = 2132017252;

        public static int advanced_aa_quick_reconnect_detail = 2132017251;

        public static int advanced_aa_audio_queue_title = 2132017226;

        public static int advanced_aa_audio_queue_detail = 2132017225;

        public static int advanced_aa_low_latency_title = 2132017236;

        public static int advanced_aa_low_latency_detail = 2132017235;

        public static int advanced_aa_p2p_24_title = 2132017248;

        public static int advanced_aa_p2p_24_detail = 2132017247;

        public static int advanced_aa_aac_title = 2132017222;

        public static int advanced_aa_aac_detail = 2132017221;

        public static int advanced_aa_audio_buffer_title = 2132017224;

        public static int advanced_aa_audio_buffer_detail = 2132017223;

        public static int advanced_aa_mic_agc_title = 2132017242;

        public static int advanced_aa_mic_agc_detail = 2132017241;

        public static int advanced_aa_mic_aec_title = 2132017240;

        public static int advanced_aa_mic_aec_detail = 2132017239;

        public static int advanced_aa_mic_ns_title = 2132017244;

        public static int advanced_aa_mic_ns_detail = 2132017243;

        public static int advanced_aa_mic_source_title = 2132017246;

        public static int advanced_aa_mic_source_detail = 2132017245;

        public static int advanced_aa_sw_decode_title = 2132017268;

        public static int advanced_aa_sw_decode_detail = 2132017267;

        public static int advanced_aa_sw_decoder_title = 2132017270;

        public static int advanced_aa_sw_decoder_detail = 2132017269;

        public static int advanced_aa_codec_title = 2132017228;

        public static int advanced_aa_codec_detail = 2132017227;

        public static int advanced_aa_version_exchange_title = 2132017272;

        public static int advanced_aa_version_exchange_detail = 2132017271;

        public static int advanced_aa_view_mode_title = 2132017274;

        public static int advanced_aa_view_mode_detail = 2132017273;

        public static int advanced_aa_sink_title = 2132017262;

        public static int advanced_aa_sink_detail = 2132017261;

        public static int advanced_aa_dpi_title = 2132017230;

        public static int advanced_aa_dpi_detail = 2132017229;

        public static int advanced_aa_resolution_title = 2132017254;

        public static int advanced_aa_resolution_detail = 2132017253;

        public static int advanced_aa_fps_title = 2132017234;

        public static int advanced_aa_fps_detail = 2132017233;

        public static int advanced_aa_fps_counter_title = 2132017232;

        public static int advanced_aa_fps_counter_detail = 2132017231;

        public static int advanced_aa_media_keys_title = 2132017238;

        public static int advanced_aa_media_keys_detail = 2132017237;

        public static int advanced_aa_screen_mode_title = 2132017258;

        public static int advanced_aa_screen_mode_detail = 2132017257;

        public static int advanced_aa_rotary_title = 2132017256;

        public static int advanced_aa_rotary_detail = 2132017255;

        public static int advanced_aa_playback_focus_title = 2132017250;

        public static int advanced_aa_playback_focus_detail = 2132017249;

        public static int advanced_aa_static_focus_title = 2132017264;

        public static int advanced_aa_static_focus_detail = 2132017263;

        public static int advanced_aa_stretch_title = 2132017266;

        public static int advanced_aa_stretch_detail = 2132017265;

        public static int advanced_width_smallest = 2132017394;

        public static int advanced_width = 2132017392;

        public static int advanced_width_largest = 2132017393;

        public static int advanced_cp_width_title = 2132017321;

        public static int advanced_cp_width_detail = 2132017320;

        public static int advanced_cp_echo_title = 2132017291;

        public static int advanced_cp_echo_detail = 2132017290;

        public static int advanced_cp_voice_title = 2132017319;

        public static int advanced_cp_voice_detail = 2132017318;

        public static int advanced_cp_smooth_title = 2132017315;

        public static int advanced_cp_smooth_detail = 2132017314;

        public static int advanced_cp_fingers_title = 2132017293;

        public static int advanced_cp_fingers_detail = 2132017292;

        public static int advanced_cp_hevc_sw_title = 2132017300;

        public static int advanced_cp_hevc_sw_detail = 2132017299;

        public static int advanced_cp_hevc_title = 2132017301;

        public static int advanced_cp_hevc_detail = 2132017298;

        public static int advanced_cp_fps_title = 2132017297;

        public static int advanced_cp_fps_detail = 2132017296;

        public static int advanced_cp_dock_title = 2132017289;

        public static int advanced_cp_dock_detail = 2132017288;

        public static int advanced_cp_scale_title = 2132017313;

        public static int advanced_cp_scale_detail = 2132017312;

        public static int advanced_cp_hide_top_title = 2132017305;

        public static int advanced_cp_hide_top_detail = 2132017304;

        public static int advanced_cp_hide_bottom_title = 2132017303;

        public static int advanced_cp_hide_bottom_detail = 2132017302;

        public static int advanced_cp_call_rate_title = 2132017281;

        public static int advanced_cp_call_rate_detail = 2132017280;

        public static int advanced_cp_direct_output_title = 2132017287;

        public static int advanced_cp_direct_output_detail = 2132017286;

        public static int advanced_cp_clear_prompts_title = 2132017283;

        public static int advanced_cp_clear_prompts_detail = 2132017282;

        public static int advanced_cp_adapt_pip_title = 2132017277;

        public static int advanced_cp_adapt_pip_detail = 2132017276;

        public static int advanced_cp_usb_charging_title = 2132017317;

        public static int advanced_cp_usb_charging_detail = 2132017316;

        public static int advanced_cp_debug_title = 2132017285;

        public static int advanced_cp_debug_detail = 2132017284;

        public static int advanced_cp_nav_stream_title = 2132017309;

        public static int advanced_cp_nav_stream_detail = 2132017308;

        public static int advanced_cp_media_stream_title = 2132017307;

        public static int advanced_cp_media_stream_detail = 2132017306;

        public static int advanced_cp_focus_title = 2132017295;

        public static int advanced_cp_focus_detail = 2132017294;

        public static int advanced_cp_yield_title = 2132017323;

        public static int advanced_cp_yield_detail = 2132017322;

        public static int advanced_cp_buffered_music_title = 2132017279;

        public static int advanced_cp_buffered_music_detail = 2132017278;

        public static int advanced_cp_p2p_channel_title = 2132017311;

        public static int advanced_cp_p2p_channel_detail = 2132017310;

        public static int advanced_option_aa = 2132017349;

        public static int advanced_option_normal = 2132017376;

        public static int advanced_option_1280_times_720 = 2132017329;

        public static int advanced_option_1920_times_1080 = 2132017332;

        public static int advanced_option_800_times_480 = 2132017347;

        public static int advanced_option_2560_times_1440 = 2132017337;

        public static int advanced_option_full_screen = 2132017366;

        public static int advanced_option_keep_the_status_bar = 2132017372;

        public static int advanced_option_keep_both_bars = 2132017371;

        public static int advanced_option_full_screen_avoid_the_notch = 2132017367;

        public static int advanced_option_60_fps = 2132017345;

        public static int advanced_option_30_fps = 2132017340;

        public static int advanced_option_head_unit_s_own = 2132017370;

        public static int advanced_option_driver_side = 2132017364;

        public static int advanced_option_bottom = 2132017357;

        public static int advanced_option_50_percent = 2132017344;

        public static int advanced_option_75_percent = 2132017346;

        public static int advanced_option_100_percent = 2132017324;

        public static int advanced_option_125_percent = 2132017328;

        public static int advanced_option_150_percent = 2132017330;

        public static int advanced_option_120 = 2132017327;

        public static int advanced_option_160 = 2132017331;

        public static int advanced_option_200 = 2132017334;

        public static int advanced_option_240 = 2132017336;

        public static int advanced_option_280 = 2132017338;

        public static int advanced_option_320 = 2132017341;

        public static int advanced_option_surfaceview = 2132017381;

        public static int advanced_option_textureview = 2132017383;

        public static int advanced_option_built_in_ffmpeg = 2132017358;

        public static int advanced_option_h_264 = 2132017368;

        public static int advanced_option_h_265 = 2132017369;

        public static int advanced_option_opengl = 2132017378;

        public static int advanced_option_accessibility = 2132017350;

        public static int advanced_option_alarm = 2132017351;

        public static int advanced_option_automatic = 2132017353;

        public static int advanced_option_media = 2132017374;

        public static int advanced_option_always = 2132017352;

        public static int advanced_option_never = 2132017375;

        public static int advanced_option_unless_bluetooth_audio_is_on = 2132017386;

        public static int advanced_option_unlimited = 2132017387;

        public static int advanced_option_notification = 2132017377;

        public static int advanced_option_system = 2132017382;

        public static int advanced_option_voice_communication = 2132017388;

        public static int advanced_option_voice_recognition = 2132017389;

        public static int advanced_option_10_chunks_shortest_delay = 2132017326;

        public static int advanced_option_20_chunks = 2132017335;

        public static int advanced_option_50_chunks_default = 2132017343;

        public static int advanced_option_8_times_default_steadiest = 2132017348;

        public static int advanced_option_1_times_shortest_delay = 2132017333;

        public static int advanced_option_2_times = 2132017339;

        public static int advanced_option_4_times = 2132017342;

        public static int advanced_option_low_0_5_a = 2132017373;

        public static int advanced_option_reduced_1_5_a = 2132017380;

        public static int advanced_option_two_fingers = 2132017385;

        public static int advanced_option_three_fingers = 2132017384;

        public static int advanced_option_100_widescreen_layout = 2132017325;

        public static int advanced_option_four_fingers = 2132017365;

        public static int advanced_option_bluetooth_headset = 2132017356;

        public static int advanced_option_raw_microphone = 2132017379;

        public static int advanced_option_automatic_2_4_ghz = 2132017354;

        public static int advanced_option_channel_1 = 2132017359;

        public static int advanced_option_channel_6 = 2132017363;

        public static int advanced_option_channel_11 = 2132017360;

        public static int advanced_option_automatic_5_ghz = 2132017355;

        public static int advanced_option_channel_36 = 2132017362;

        public static int advanced_option_channel_149 = 2132017361;

        public static int carlink_core_ipad_no_carplay = 2132017712;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_CarLink_Invisible = 2132083292;
    }

    public static final class xml {
        private xml() {
        }

        public static int carlink_usb_device_filter = 2132213765;
    }
}
