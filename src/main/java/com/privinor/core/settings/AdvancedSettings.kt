/*
 * Holds the fixed registry of advanced settings for both engines, plus the filter that picks one
 * screen's share of it. Private option lists and factory functions wrap load and save calls into
 * Control.Toggle and Control.Choice values. Their read and write lambdas receive an access object:
 * CarPlay entries reach storage through its context, and Android Auto entries through its keyed aa
 * getters and putAa. Choice values cross the control as strings, so the integer factories convert
 * with toString on read and toInt on write. forCategory then narrows the list by category and by
 * tier flags, keeping the registry's order.
 */
package com.privinor.core.settings

import android.content.Context
import com.privinor.core.R
import com.privinor.core.core.Engine
import com.evvelin.xcertplay.AirPlayPersistence
import com.evvelin.xcertplay.CarPlayDock
import com.evvelin.xcertplay.UsbChargingCurrent

// Width values; the two ends of the range carry their own titles.
private val widthOptions =
    ((120..200 step 10) + listOf(220, 250, 300, 350, 400)).map {
        // The source list is 120, 130 … 200 from the stepped range, followed by 220, 250, 300, 350
        // and 400: fourteen values in that order, with no duplicates. Only the title varies per
        // value. The first and last values get their own resources, and every value between shares
        // the generic one. The option value stays the integer itself, so cp_width stores exactly
        // these numbers through carPlayIntChoice.
        val title =
            when (it) {
                // Matches the start of the stepped range literally. If the range began elsewhere,
                // this branch would match nothing, and the new lowest value would fall through to
                // the generic title.
                120 -> R.string.advanced_width_largest
                // Matches the last appended value literally. Appending a larger value after 400
                // would leave 400 in the middle of the list, still carrying this end title, while
                // the new last value got the generic one.
                400 -> R.string.advanced_width_smallest
                else -> R.string.advanced_width
            }
        // The option value is the decimal string of the integer, for example "150". That is the
        // same form carPlayIntChoice produces with toString on read and parses with toInt on
        // write. The list is built once, when the file's top-level properties initialise, and is
        // handed to the cp_width entry as is.
        SettingOption(it.toString(), title)
    }

// Audio stream choices: 0 is automatic, the rest are Android audio stream types.
private val audioStreams =
    options(
        0 to R.string.advanced_option_automatic,
        3 to R.string.advanced_option_media,
        4 to R.string.advanced_option_alarm,
        5 to R.string.advanced_option_notification,
        1 to R.string.advanced_option_system,
        10 to R.string.advanced_option_accessibility,
    )

/**
 * Turns value-to-title pairs into options by calling toString on each value, so Int 50 becomes
 * "50" and a String such as "AUTOMATIC" passes through unchanged. The result keeps argument order
 * and drops nothing: audioStreams comes out as 0, 3, 4, 5, 1, 10 rather than sorted, and a
 * repeated value would appear twice. Because the value is typed Any, nothing here checks that it
 * matches what a control's read returns; that agreement rests on each call site.
 */
private fun options(vararg pairs: Pair<Any, Int>) = pairs.map { SettingOption(it.first.toString(), it.second) }

// ---- Control factories. CarPlay settings read and write through the Context; Android Auto
// settings read and write keyed values through EngineAccess. Choice values travel as strings.

private fun carPlayToggle(
    read: (Context) -> Boolean,
    write: (Context, Boolean) -> Unit,
) = Control.Toggle(
    read = { read(it.context) },
    write = { access, value -> write(access.context, value) },
)

/**
 * Adapts an Int load and save pair to a string Choice. Read turns the stored number into its
 * decimal string. Write runs String.toInt on the chosen value, which throws NumberFormatException
 * for anything that is not an integer, so it depends on receiving one of the numeric option
 * values. A stored number absent from the options, say 90 for the scale list, reads back as "90"
 * and equals none of them.
 */
private fun carPlayIntChoice(
    options: List<SettingOption>,
    read: (Context) -> Int,
    write: (Context, Int) -> Unit,
) = Control.Choice(
    options = options,
    read = { read(it.context).toString() },
    write = { access, value -> write(access.context, value.toInt()) },
)

/**
 * Builds a boolean toggle over one Android Auto key. Read passes the key and default to aaBool,
 * and write hands the same key and the new Boolean to putAa. Because both lambdas capture the same
 * key string, a value written here is the one the next read asks for, and two entries sharing a
 * key would share one stored value. In the registry the default is true for stretch_to_fill and
 * enable-audio-sink, and false for every other aaToggle entry.
 */
private fun aaToggle(
    key: String,
    default: Boolean,
) = Control.Toggle(
    read = { it.aaBool(key, default) },
    write = { access, value -> access.putAa(key, value) },
)

/**
 * Builds an integer Choice over one Android Auto key. Read asks aaInt for the key with its default
 * and returns the decimal string; write parses the chosen string with toInt and passes the Int to
 * putAa. Each default used in the registry is itself one of that entry's option values, for
 * example 8 for audio-latency-multiplier and 60 for fps-limit, so the default reads back as a
 * listed option. As with carPlayIntChoice, toInt throws on a non-integer string.
 */
private fun aaIntChoice(
    key: String,
    default: Int,
    options: List<SettingOption>,
) = Control.Choice(
    options = options,
    read = { it.aaInt(key, default).toString() },
    write = { access, value -> access.putAa(key, value.toInt()) },
)

/**
 * The registry of every advanced knob, for both CarPlay and Android Auto.
 */
object AdvancedSettings {

    // Registry order is declaration order, CarPlay first and then Android Auto, and forCategory
    // keeps it. Each id here is distinct, though nothing enforces that. Entries that pass no
    // Overrides keep the null default. The cp_smooth, cp_buffered_music and cp_fingers writes go
    // straight to the "xcertplay_airplay" SharedPreferences with mode 0 and apply. apply updates
    // memory at once and writes to disk in the background, so each key must be the one its paired
    // load reads. cp_dock round-trips through the enum name, and CarPlayDock.valueOf throws
    // IllegalArgumentException for any other string.
    val all: List<AdvancedSetting> = listOf(
        // ---- CarPlay ----
        AdvancedSetting("cp_scale", Engine.CARPLAY, SettingsCategory.DISPLAY, Tier.ADVANCED,
            R.string.advanced_cp_scale_title, R.string.advanced_cp_scale_detail,
            Applies.NEXT_CONNECTION,
            carPlayIntChoice(
                options(
                    50 to R.string.advanced_option_50_percent,
                    75 to R.string.advanced_option_75_percent,
                    100 to R.string.advanced_option_100_percent,
                    125 to R.string.advanced_option_125_percent,
                    150 to R.string.advanced_option_150_percent,
                ),
                AirPlayPersistence::loadDisplayScalePercent, AirPlayPersistence::saveDisplayScalePercent,
            ), Overrides.PICTURE),
        AdvancedSetting("cp_fps", Engine.CARPLAY, SettingsCategory.DISPLAY, Tier.ADVANCED,
            R.string.advanced_cp_fps_title, R.string.advanced_cp_fps_detail,
            Applies.NEXT_CONNECTION,
            carPlayIntChoice(
                options(30 to R.string.advanced_option_30_fps, 60 to R.string.advanced_option_60_fps),
                AirPlayPersistence::loadFps, AirPlayPersistence::saveFps,
            ), Overrides.PICTURE),
        AdvancedSetting("cp_width", Engine.CARPLAY, SettingsCategory.DISPLAY, Tier.ADVANCED,
            R.string.advanced_cp_width_title, R.string.advanced_cp_width_detail,
            Applies.NEXT_CONNECTION,
            carPlayIntChoice(widthOptions, AirPlayPersistence::loadWidthPhysicalMm,
                AirPlayPersistence::saveWidthPhysicalMm), Overrides.INTERFACE_SIZE),
        AdvancedSetting("cp_dock", Engine.CARPLAY, SettingsCategory.DISPLAY, Tier.ADVANCED,
            R.string.advanced_cp_dock_title, R.string.advanced_cp_dock_detail,
            Applies.NEXT_CONNECTION,
            Control.Choice(
                options(
                    "AUTOMATIC" to R.string.advanced_option_automatic,
                    "DRIVER_SIDE" to R.string.advanced_option_driver_side,
                    "BOTTOM" to R.string.advanced_option_bottom,
                ),
                read = { CarPlayDock.load(it.context).name },
                write = { a, v -> CarPlayDock.save(a.context, CarPlayDock.valueOf(v)) })),
        AdvancedSetting("cp_hide_top", Engine.CARPLAY, SettingsCategory.DISPLAY, Tier.ADVANCED,
            R.string.advanced_cp_hide_top_title, R.string.advanced_cp_hide_top_detail,
            Applies.NOW, carPlayToggle(AirPlayPersistence::loadHideTopBar,
                AirPlayPersistence::saveHideTopBar)),
        AdvancedSetting("cp_hide_bottom", Engine.CARPLAY, SettingsCategory.DISPLAY, Tier.ADVANCED,
            R.string.advanced_cp_hide_bottom_title, R.string.advanced_cp_hide_bottom_detail,
            Applies.NOW, carPlayToggle(AirPlayPersistence::loadHideBottomBar,
                AirPlayPersistence::saveHideBottomBar)),
        AdvancedSetting("cp_hevc", Engine.CARPLAY, SettingsCategory.DISPLAY, Tier.ADVANCED,
            R.string.advanced_cp_hevc_title, R.string.advanced_cp_hevc_detail,
            Applies.NEXT_CONNECTION, carPlayToggle(AirPlayPersistence::loadHevcEnabled,
                AirPlayPersistence::saveHevcEnabled)),
        AdvancedSetting("cp_adapt_pip", Engine.CARPLAY, SettingsCategory.DISPLAY, Tier.ADVANCED,
            R.string.advanced_cp_adapt_pip_title, R.string.advanced_cp_adapt_pip_detail,
            Applies.NOW, carPlayToggle(AirPlayPersistence::loadAdaptPipResolution,
                AirPlayPersistence::saveAdaptPipResolution)),
        AdvancedSetting("cp_direct_output", Engine.CARPLAY, SettingsCategory.DISPLAY, Tier.ADVANCED,
            R.string.advanced_cp_direct_output_title, R.string.advanced_cp_direct_output_detail,
            Applies.NEXT_CONNECTION, carPlayToggle(AirPlayPersistence::loadDirectVideoOutput,
                AirPlayPersistence::saveDirectVideoOutput), Overrides.PICTURE),
        AdvancedSetting("cp_hevc_sw", Engine.CARPLAY, SettingsCategory.DISPLAY, Tier.LAB,
            R.string.advanced_cp_hevc_sw_title, R.string.advanced_cp_hevc_sw_detail,
            Applies.NEXT_CONNECTION, carPlayToggle(AirPlayPersistence::loadHevcSoftwareDecoderEnabled,
                AirPlayPersistence::saveHevcSoftwareDecoderEnabled)),
        AdvancedSetting("cp_smooth", Engine.CARPLAY, SettingsCategory.DISPLAY, Tier.LAB,
            R.string.advanced_cp_smooth_title, R.string.advanced_cp_smooth_detail,
            Applies.NEXT_CONNECTION, carPlayToggle(AirPlayPersistence::loadSmoothVideo) { c, v ->
                c.getSharedPreferences("xcertplay_airplay", 0)
                    .edit().putBoolean("smooth_video", v).apply() }),
        // SOUND.
        AdvancedSetting("cp_media_stream", Engine.CARPLAY, SettingsCategory.SOUND, Tier.ADVANCED,
            R.string.advanced_cp_media_stream_title, R.string.advanced_cp_media_stream_detail,
            Applies.NEXT_CONNECTION, carPlayIntChoice(audioStreams,
                AirPlayPersistence::loadMediaAudioChannel, AirPlayPersistence::saveMediaAudioChannel)),
        AdvancedSetting("cp_nav_stream", Engine.CARPLAY, SettingsCategory.SOUND, Tier.ADVANCED,
            R.string.advanced_cp_nav_stream_title, R.string.advanced_cp_nav_stream_detail,
            Applies.NEXT_CONNECTION, carPlayIntChoice(audioStreams, AirPlayPersistence::loadNavigationAudioChannel,
                AirPlayPersistence::saveNavigationAudioChannel)),
        AdvancedSetting("cp_focus", Engine.CARPLAY, SettingsCategory.SOUND, Tier.ADVANCED,
            R.string.advanced_cp_focus_title, R.string.advanced_cp_focus_detail,
            Applies.NEXT_CONNECTION, carPlayToggle(AirPlayPersistence::loadAudioFocusEnabled,
                AirPlayPersistence::saveAudioFocusEnabled)),
        AdvancedSetting("cp_yield", Engine.CARPLAY, SettingsCategory.SOUND, Tier.ADVANCED,
            R.string.advanced_cp_yield_title, R.string.advanced_cp_yield_detail,
            Applies.NEXT_CONNECTION, carPlayToggle(AirPlayPersistence::loadAudioFocusAutoYield,
                AirPlayPersistence::saveAudioFocusAutoYield)),
        AdvancedSetting("cp_buffered_music", Engine.CARPLAY, SettingsCategory.SOUND, Tier.ADVANCED,
            R.string.advanced_cp_buffered_music_title, R.string.advanced_cp_buffered_music_detail,
            Applies.NEXT_CONNECTION, carPlayToggle(AirPlayPersistence::loadMainBufferedAudio) { c, v ->
                c.getSharedPreferences("xcertplay_airplay", 0)
                    .edit().putBoolean("main_buffered_audio", v).apply() }),
        AdvancedSetting("cp_clear_prompts", Engine.CARPLAY, SettingsCategory.SOUND, Tier.ADVANCED,
            R.string.advanced_cp_clear_prompts_title, R.string.advanced_cp_clear_prompts_detail,
            Applies.NEXT_CONNECTION, carPlayToggle(AirPlayPersistence::loadSpeechWithout8And16Khz,
                AirPlayPersistence::saveSpeechWithout8And16Khz)),
        AdvancedSetting("cp_echo", Engine.CARPLAY, SettingsCategory.SOUND, Tier.ADVANCED,
            R.string.advanced_cp_echo_title, R.string.advanced_cp_echo_detail,
            Applies.NEXT_CONNECTION, carPlayToggle(AirPlayPersistence::loadCallEchoCancellation,
                AirPlayPersistence::saveCallEchoCancellation)),
        AdvancedSetting("cp_voice", Engine.CARPLAY, SettingsCategory.SOUND, Tier.ADVANCED,
            R.string.advanced_cp_voice_title, R.string.advanced_cp_voice_detail,
            Applies.NEXT_CONNECTION, carPlayToggle(AirPlayPersistence::loadCallVoiceFilter,
                AirPlayPersistence::saveCallVoiceFilter)),
        AdvancedSetting("cp_call_rate", Engine.CARPLAY, SettingsCategory.SOUND, Tier.LAB,
            R.string.advanced_cp_call_rate_title, R.string.advanced_cp_call_rate_detail,
            Applies.NEXT_CONNECTION, carPlayToggle(AirPlayPersistence::loadCallAtCallRate,
                AirPlayPersistence::saveCallAtCallRate)),
        // CONNECTION.
        AdvancedSetting("cp_p2p_channel", Engine.CARPLAY, SettingsCategory.CONNECTION, Tier.ADVANCED,
            R.string.advanced_cp_p2p_channel_title, R.string.advanced_cp_p2p_channel_detail,
            Applies.NEXT_CONNECTION, carPlayIntChoice(options(
                0 to R.string.advanced_option_automatic, -5 to R.string.advanced_option_automatic_5_ghz,
                -2 to R.string.advanced_option_automatic_2_4_ghz, 36 to R.string.advanced_option_channel_36,
                149 to R.string.advanced_option_channel_149, 1 to R.string.advanced_option_channel_1,
                6 to R.string.advanced_option_channel_6, 11 to R.string.advanced_option_channel_11),
                AirPlayPersistence::loadWifiP2pPreferredChannel,
                AirPlayPersistence::saveWifiP2pPreferredChannel)),
        AdvancedSetting("cp_usb_charging", Engine.CARPLAY, SettingsCategory.CONNECTION, Tier.ADVANCED,
            R.string.advanced_cp_usb_charging_title, R.string.advanced_cp_usb_charging_detail,
            Applies.NEXT_CONNECTION, Control.Choice(
                options(UsbChargingCurrent.NORMAL.key to R.string.advanced_option_normal,
                    UsbChargingCurrent.REDUCED.key to R.string.advanced_option_reduced_1_5_a,
                    UsbChargingCurrent.LOW.key to R.string.advanced_option_low_0_5_a),
                read = { AirPlayPersistence.loadUsbChargingCurrent(it.context).key },
                write = { a, v -> AirPlayPersistence.saveUsbChargingCurrent(a.context,
                    UsbChargingCurrent.fromKey(v)) })),
        // CAR.
        AdvancedSetting("cp_fingers", Engine.CARPLAY, SettingsCategory.CAR, Tier.ADVANCED,
            R.string.advanced_cp_fingers_title, R.string.advanced_cp_fingers_detail,
            Applies.NOW, carPlayIntChoice(
                options(2 to R.string.advanced_option_two_fingers,
                    3 to R.string.advanced_option_three_fingers, 4 to R.string.advanced_option_four_fingers),
                AirPlayPersistence::loadSettingsGestureFingers,
                { c, v -> c.getSharedPreferences("xcertplay_airplay", 0)
                    .edit().putInt("settings_gesture_fingers", v).apply() })),
        AdvancedSetting("cp_debug", Engine.CARPLAY, SettingsCategory.GENERAL, Tier.LAB,
            R.string.advanced_cp_debug_title, R.string.advanced_cp_debug_detail,
            Applies.NEXT_CONNECTION, carPlayToggle(AirPlayPersistence::loadDebugLogsEnabled,
                AirPlayPersistence::saveDebugLogsEnabled)),

        // ---- Android Auto ----
        AdvancedSetting("aa_resolution", Engine.ANDROID_AUTO, SettingsCategory.DISPLAY, Tier.ADVANCED,
            R.string.advanced_aa_resolution_title, R.string.advanced_aa_resolution_detail,
            Applies.NEXT_CONNECTION, aaIntChoice("resolutionId", 0,
                options(0 to R.string.advanced_option_automatic, 1 to R.string.advanced_option_800_times_480,
                    2 to R.string.advanced_option_1280_times_720, 3 to R.string.advanced_option_1920_times_1080,
                    4 to R.string.advanced_option_2560_times_1440)), Overrides.PICTURE),
        AdvancedSetting("aa_fps", Engine.ANDROID_AUTO, SettingsCategory.DISPLAY, Tier.ADVANCED,
            R.string.advanced_aa_fps_title, R.string.advanced_aa_fps_detail,
            Applies.NEXT_CONNECTION, aaIntChoice("fps-limit", 60,
                options(30 to R.string.advanced_option_30_fps, 60 to R.string.advanced_option_60_fps)),
            Overrides.PICTURE),
        AdvancedSetting("aa_dpi", Engine.ANDROID_AUTO, SettingsCategory.DISPLAY, Tier.ADVANCED,
            R.string.advanced_aa_dpi_title, R.string.advanced_aa_dpi_detail,
            Applies.NEXT_CONNECTION, aaIntChoice("dpi-pixel-density", 0,
                options(0 to R.string.advanced_option_automatic, 100 to R.string.advanced_option_100_widescreen_layout,
                    120 to R.string.advanced_option_120, 160 to R.string.advanced_option_160, 200 to R.string.advanced_option_200,
                    240 to R.string.advanced_option_240, 280 to R.string.advanced_option_280, 320 to R.string.advanced_option_320)),
            Overrides.INTERFACE_SIZE),
        AdvancedSetting("aa_codec", Engine.ANDROID_AUTO, SettingsCategory.DISPLAY, Tier.ADVANCED,
            R.string.advanced_aa_codec_title, R.string.advanced_aa_codec_detail,
            Applies.NEXT_CONNECTION, Control.Choice(
                options("Auto" to R.string.advanced_option_automatic,
                    "H.264" to R.string.advanced_option_h_264, "H.265" to R.string.advanced_option_h_265),
                // Any stored codec other than H.264/H.265 reads back as Auto.
                read = { val v = it.aaString("video-codec", "Auto"); if (v == "H.264" || v == "H.265") v else "Auto" },
                write = { a, v -> a.putAa("video-codec", v) })),
        AdvancedSetting("aa_screen_mode", Engine.ANDROID_AUTO, SettingsCategory.DISPLAY, Tier.ADVANCED,
            R.string.advanced_aa_screen_mode_title, R.string.advanced_aa_screen_mode_detail,
            Applies.NOW, aaIntChoice("fullscreen-mode", 1,
                options(1 to R.string.advanced_option_full_screen,
                    3 to R.string.advanced_option_full_screen_avoid_the_notch,
                    2 to R.string.advanced_option_keep_the_status_bar,
                    0 to R.string.advanced_option_keep_both_bars))),
        AdvancedSetting("aa_stretch", Engine.ANDROID_AUTO, SettingsCategory.DISPLAY, Tier.ADVANCED,
            R.string.advanced_aa_stretch_title, R.string.advanced_aa_stretch_detail,
            Applies.NEXT_CONNECTION, aaToggle("stretch_to_fill", true)),
        AdvancedSetting("aa_sw_decode", Engine.ANDROID_AUTO, SettingsCategory.DISPLAY, Tier.ADVANCED,
            R.string.advanced_aa_sw_decode_title, R.string.advanced_aa_sw_decode_detail,
            Applies.NEXT_CONNECTION, aaToggle("force-software-decoding", false)),
        AdvancedSetting("aa_view_mode", Engine.ANDROID_AUTO, SettingsCategory.DISPLAY, Tier.LAB,
            R.string.advanced_aa_view_mode_title, R.string.advanced_aa_view_mode_detail,
            Applies.NOW, aaIntChoice("view-mode", 1,
                options(0 to R.string.advanced_option_surfaceview, 1 to R.string.advanced_option_textureview, 2 to R.string.advanced_option_opengl))),
        AdvancedSetting("aa_sw_decoder", Engine.ANDROID_AUTO, SettingsCategory.DISPLAY, Tier.LAB,
            R.string.advanced_aa_sw_decoder_title, R.string.advanced_aa_sw_decoder_detail,
            Applies.NEXT_CONNECTION, aaIntChoice("software-video-decoder", 1,
                options(0 to R.string.advanced_option_head_unit_s_own, 1 to R.string.advanced_option_built_in_ffmpeg))),
        // SOUND.
        AdvancedSetting("aa_sink", Engine.ANDROID_AUTO, SettingsCategory.SOUND, Tier.ADVANCED,
            R.string.advanced_aa_sink_title, R.string.advanced_aa_sink_detail,
            Applies.NEXT_CONNECTION, aaToggle("enable-audio-sink", true)),
        AdvancedSetting("aa_separate", Engine.ANDROID_AUTO, SettingsCategory.SOUND, Tier.ADVANCED,
            R.string.advanced_aa_separate_title, R.string.advanced_aa_separate_detail,
            Applies.NEXT_CONNECTION, aaToggle("separate-audio-streams", false)),
        AdvancedSetting("aa_static_focus", Engine.ANDROID_AUTO, SettingsCategory.SOUND, Tier.ADVANCED,
            R.string.advanced_aa_static_focus_title, R.string.advanced_aa_static_focus_detail,
            Applies.NEXT_CONNECTION, aaToggle("static-audio-focus", false)),
        AdvancedSetting("aa_playback_focus", Engine.ANDROID_AUTO, SettingsCategory.SOUND, Tier.ADVANCED,
            R.string.advanced_aa_playback_focus_title, R.string.advanced_aa_playback_focus_detail,
            Applies.NEXT_CONNECTION, aaIntChoice("playback-focus-mode", 0,
                options(0 to R.string.advanced_option_automatic, 1 to R.string.advanced_option_always,
                    2 to R.string.advanced_option_never))),
        AdvancedSetting("aa_audio_buffer", Engine.ANDROID_AUTO, SettingsCategory.SOUND, Tier.ADVANCED,
            R.string.advanced_aa_audio_buffer_title, R.string.advanced_aa_audio_buffer_detail,
            Applies.NEXT_CONNECTION, aaIntChoice("audio-latency-multiplier", 8,
                options(1 to R.string.advanced_option_1_times_shortest_delay, 2 to R.string.advanced_option_2_times,
                    4 to R.string.advanced_option_4_times, 8 to R.string.advanced_option_8_times_default_steadiest))),
        AdvancedSetting("aa_audio_queue", Engine.ANDROID_AUTO, SettingsCategory.SOUND, Tier.ADVANCED,
            R.string.advanced_aa_audio_queue_title, R.string.advanced_aa_audio_queue_detail,
            Applies.NEXT_CONNECTION, aaIntChoice("audio-queue-capacity", 50,
                options(10 to R.string.advanced_option_10_chunks_shortest_delay, 20 to R.string.advanced_option_20_chunks,
                    50 to R.string.advanced_option_50_chunks_default, 0 to R.string.advanced_option_unlimited))),
        AdvancedSetting("aa_mic_source", Engine.ANDROID_AUTO, SettingsCategory.SOUND, Tier.ADVANCED,
            R.string.advanced_aa_mic_source_title, R.string.advanced_aa_mic_source_detail,
            Applies.NOW, aaIntChoice("mic-input-source", 0,
                options(0 to R.string.advanced_option_automatic, 1 to R.string.advanced_option_raw_microphone,
                    2 to R.string.advanced_option_voice_recognition, 3 to R.string.advanced_option_voice_communication,
                    4 to R.string.advanced_option_bluetooth_headset))),
        AdvancedSetting("aa_mic_aec", Engine.ANDROID_AUTO, SettingsCategory.SOUND, Tier.ADVANCED,
            R.string.advanced_aa_mic_aec_title, R.string.advanced_aa_mic_aec_detail,
            Applies.NOW, aaToggle("mic-echo-canceler", false)),
        AdvancedSetting("aa_mic_ns", Engine.ANDROID_AUTO, SettingsCategory.SOUND, Tier.ADVANCED,
            R.string.advanced_aa_mic_ns_title, R.string.advanced_aa_mic_ns_detail,
            Applies.NOW, aaToggle("mic-noise-suppressor", false)),
        AdvancedSetting("aa_mic_agc", Engine.ANDROID_AUTO, SettingsCategory.SOUND, Tier.ADVANCED,
            R.string.advanced_aa_mic_agc_title, R.string.advanced_aa_mic_agc_detail,
            Applies.NOW, aaToggle("mic-auto-gain-control", false)),
        AdvancedSetting("aa_aac", Engine.ANDROID_AUTO, SettingsCategory.SOUND, Tier.LAB,
            R.string.advanced_aa_aac_title, R.string.advanced_aa_aac_detail,
            Applies.NEXT_CONNECTION, aaToggle("use-aac-audio", false)),
        // CAR.
        AdvancedSetting("aa_rotary", Engine.ANDROID_AUTO, SettingsCategory.CAR, Tier.ADVANCED,
            R.string.advanced_aa_rotary_title, R.string.advanced_aa_rotary_detail,
            Applies.NEXT_CONNECTION, aaToggle("enable-rotary", false)),
        AdvancedSetting("aa_media_keys", Engine.ANDROID_AUTO, SettingsCategory.CAR, Tier.ADVANCED,
            R.string.advanced_aa_media_keys_title, R.string.advanced_aa_media_keys_detail,
            Applies.NOW, aaIntChoice("media-key-routing", 0,
                options(0 to R.string.advanced_option_always,
                    1 to R.string.advanced_option_unless_bluetooth_audio_is_on,
                    2 to R.string.advanced_option_never))),
        // CONNECTION.
        AdvancedSetting("aa_version_exchange", Engine.ANDROID_AUTO, SettingsCategory.CONNECTION, Tier.LAB,
            R.string.advanced_aa_version_exchange_title, R.string.advanced_aa_version_exchange_detail,
            Applies.NEXT_CONNECTION, aaToggle("native-wifi-version-exchange", false)),
        AdvancedSetting("aa_p2p_24", Engine.ANDROID_AUTO, SettingsCategory.CONNECTION, Tier.LAB,
            R.string.advanced_aa_p2p_24_title, R.string.advanced_aa_p2p_24_detail,
            Applies.NEXT_CONNECTION, aaToggle("debug-force-p2p-band-24", false)),
        AdvancedSetting("aa_quick_reconnect", Engine.ANDROID_AUTO, SettingsCategory.CONNECTION, Tier.LAB,
            R.string.advanced_aa_quick_reconnect_title, R.string.advanced_aa_quick_reconnect_detail,
            Applies.NEXT_CONNECTION, aaToggle("carlink-quick-reconnect", false)),
        // GENERAL.
        AdvancedSetting("aa_fps_counter", Engine.ANDROID_AUTO, SettingsCategory.GENERAL, Tier.LAB,
            R.string.advanced_aa_fps_counter_title, R.string.advanced_aa_fps_counter_detail,
            Applies.NOW, aaToggle("show-fps-counter", false)),
        AdvancedSetting("aa_low_latency", Engine.ANDROID_AUTO, SettingsCategory.GENERAL, Tier.LAB,
            R.string.advanced_aa_low_latency_title, R.string.advanced_aa_low_latency_detail,
            Applies.NEXT_CONNECTION, aaToggle("debug-video-low-latency", false)),
    )

    // Keeps the entries of the given category whose tier is switched on. Because && binds tighter
    // than ||, the test reads as a category match and (ADVANCED with showAdvanced, or LAB with
    // lab). For example, SOUND with showAdvanced false and lab true yields only cp_call_rate and
    // aa_aac. With both flags false the result is empty whatever the category, and a tier other
    // than ADVANCED or LAB is never returned. Engine is not checked, so the list mixes both
    // engines in registry order.
    fun forCategory(
        category: SettingsCategory,
        showAdvanced: Boolean,
        lab: Boolean,
    ): List<AdvancedSetting> = all.filter { setting ->
        setting.category == category &&
            (setting.tier == Tier.ADVANCED && showAdvanced || setting.tier == Tier.LAB && lab)
    }
}
