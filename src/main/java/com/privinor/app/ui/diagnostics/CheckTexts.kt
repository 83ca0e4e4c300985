/*
 * Turns a diagnostic CheckResult into the localized title, optional body and optional fix-action
 * label shown for it. checkText chooses the strings in one big `when` over the check id, usually
 * keyed on pass versus not-pass or on the three-way status, and attaches the fix label at the very
 * end. stereoText and decoderDetail build the two bodies that need more than a fixed string: a
 * joined list of detected stereo signals, and a decoder name with its maximum size. checkText, t,
 * stereoText and decoderDetail are composable because they read resources through stringResource
 * or pluralStringResource, so they can only run during composition.
 */
package com.privinor.app.ui.diagnostics

import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import com.privinor.app.R
import com.privinor.app.diagnostics.CarPlayAuthSource
import com.privinor.app.diagnostics.CheckFix
import com.privinor.app.diagnostics.CheckId
import com.privinor.app.diagnostics.CheckResult
import com.privinor.app.diagnostics.CheckStatus
import com.privinor.app.diagnostics.DecoderInfo
import com.privinor.app.ui.components.ltr
import com.privinor.core.detect.StereoBluetooth
import com.privinor.core.detect.StereoBluetoothReport
import com.privinor.core.detect.StereoBluetoothSignal
import com.evvelin.xcertplay.orchestration.MfiTarget

/**
 * Localized rendering of a [CheckResult]: the per-check title + body, plus the
 * label of its fix action if it has one.
 *
 * The `when` over [CheckId] is exhaustive, so a new id fails here at compile
 * time until its texts are added.
 */
@Composable
internal fun checkText(result: CheckResult): CheckText {
    // Only PASS counts as ok, so for the two-way arms below an INFO result shows the same
    // "missing"/"wrong" texts as any failing status.
    val ok = result.status == CheckStatus.PASS
    // A null fix means no action button text at all; ResumeAutoConnect gets its own label, and
    // every other fix value shares the generic fix label.
    val fixLabel: String? =
        when (result.fix) {
            null -> null
            CheckFix.ResumeAutoConnect -> stringResource(R.string.carlink_diag_resume)
            else -> stringResource(R.string.carlink_diag_fix)
        }

    // Each arm builds its CheckText without a fix label; the label is added once at the end so no
    // arm has to repeat it.
    val text: CheckText =
        when (result.id) {
            CheckId.CARPLAY_AUTHENTICATION ->
                when (result.authSource) {
                    // A result with no auth source is shown exactly like an explicitly missing
                    // one.
                    null, CarPlayAuthSource.MISSING ->
                        CheckText(
                            t(R.string.carlink_diag_auth_missing),
                            t(R.string.carlink_diag_auth_missing_note),
                        )
                    CarPlayAuthSource.BUNDLED ->
                        CheckText(
                            t(R.string.carlink_diag_auth_ok),
                            t(R.string.carlink_diag_auth_bundled),
                        )
                    CarPlayAuthSource.INSTALLED ->
                        CheckText(
                            t(R.string.carlink_diag_auth_ok),
                            t(R.string.carlink_diag_auth_installed),
                        )
                    CarPlayAuthSource.EXTERNAL -> {
                        // I2C and REMOTE have dedicated target names; any other mfiTarget value
                        // falls through to the CH341 wording.
                        val targetText =
                            t(
                                when (result.mfiTarget) {
                                    MfiTarget.I2C -> R.string.carlink_diag_auth_target_i2c
                                    MfiTarget.REMOTE -> R.string.carlink_diag_auth_target_remote
                                    else -> R.string.carlink_diag_auth_target_ch341
                                },
                            )
                        // The resolved target name is passed as a format argument, so the external
                        // body reads the same for every target except for that inserted name.
                        CheckText(
                            t(R.string.carlink_diag_auth_external),
                            stringResource(R.string.carlink_diag_auth_external_body, targetText),
                        )
                    }
                }

            // Bluetooth -----------------------------------------------------
            CheckId.BLUETOOTH ->
                when (result.status) {
                    // Bluetooth is three-way on status: PASS shows only a title, INFO means the
                    // adapter is absent, and any other status means it is present but off.
                    CheckStatus.PASS -> CheckText(t(R.string.carlink_diag_bt_on))
                    CheckStatus.INFO ->
                        CheckText(
                            t(R.string.carlink_diag_bt_absent),
                            t(R.string.carlink_diag_bt_absent_body),
                        )
                    else ->
                        CheckText(
                            t(R.string.carlink_diag_bt_off),
                            t(R.string.carlink_diag_bt_off_body),
                        )
                }

            // The stereo check needs the report's classification and signals, so its texts are
            // built in stereoText.
            CheckId.STEREO_BLUETOOTH -> stereoText(result)

            CheckId.BLUETOOTH_PERMISSION ->
                if (ok) {
                    CheckText(t(R.string.carlink_diag_bt_perm_ok))
                } else {
                    CheckText(
                        t(R.string.carlink_diag_bt_perm_missing),
                        t(R.string.carlink_diag_bt_perm_body),
                    )
                }

            CheckId.PAIRED_PHONES -> {
                // A missing count is treated as zero, which shows the "no phones" texts rather
                // than a count.
                val count = result.count ?: 0
                if (count == 0) {
                    CheckText(
                        t(R.string.carlink_diag_phones_none),
                        t(R.string.carlink_diag_phones_none_body),
                    )
                } else {
                    // The count is passed twice: once to pick the plural form and once as the
                    // format argument, e.g. count 2 selects the plural category for 2 and prints
                    // "2". When some phones are unknown, the unknown-count sentence replaces the
                    // generic body.
                    CheckText(
                        pluralStringResource(R.plurals.carlink_diag_phones_count, count, count),
                        if (result.unknownCount > 0) {
                            pluralStringResource(
                                R.plurals.carlink_diag_phones_unknown,
                                result.unknownCount,
                                result.unknownCount,
                            )
                        } else {
                            t(R.string.carlink_diag_phones_body)
                        },
                    )
                }
            }

            // Same three-way split as Bluetooth: PASS is on, INFO is off, and any other status is
            // shown as paused.
            CheckId.AUTO_CONNECT ->
                when (result.status) {
                    CheckStatus.PASS -> CheckText(t(R.string.carlink_diag_auto_on))
                    CheckStatus.INFO ->
                        CheckText(
                            t(R.string.carlink_diag_auto_off),
                            t(R.string.carlink_diag_auto_off_body),
                        )
                    else ->
                        CheckText(
                            t(R.string.carlink_diag_auto_paused),
                            t(R.string.carlink_diag_auto_paused_body),
                        )
                }

            // Permissions ---------------------------------------------------
            CheckId.LOCATION_PERMISSION ->
                if (ok) {
                    // From here the permission, overlay and battery checks follow one pattern: a
                    // title only when ok, a title plus explanatory body otherwise.
                    CheckText(t(R.string.carlink_diag_location_ok))
                } else {
                    CheckText(
                        t(R.string.carlink_diag_location_missing),
                        t(R.string.carlink_diag_location_body),
                    )
                }

            CheckId.NEARBY_WIFI_PERMISSION ->
                if (ok) {
                    CheckText(t(R.string.carlink_diag_nearby_ok))
                } else {
                    CheckText(
                        t(R.string.carlink_diag_nearby_missing),
                        t(R.string.carlink_diag_nearby_body),
                    )
                }

            CheckId.MICROPHONE_PERMISSION ->
                if (ok) {
                    CheckText(t(R.string.carlink_diag_mic_ok))
                } else {
                    CheckText(
                        t(R.string.carlink_diag_mic_missing),
                        t(R.string.carlink_diag_mic_body),
                    )
                }

            CheckId.NOTIFICATIONS_PERMISSION ->
                if (ok) {
                    CheckText(t(R.string.carlink_diag_notif_ok))
                } else {
                    CheckText(
                        t(R.string.carlink_diag_notif_missing),
                        t(R.string.carlink_diag_notif_body),
                    )
                }

            CheckId.OVERLAY ->
                if (ok) {
                    CheckText(t(R.string.carlink_diag_overlay_ok))
                } else {
                    CheckText(
                        t(R.string.carlink_diag_overlay_missing),
                        t(R.string.carlink_diag_overlay_body),
                    )
                }

            CheckId.BATTERY_OPTIMIZATION ->
                if (ok) {
                    CheckText(t(R.string.carlink_diag_battery_ok))
                } else {
                    CheckText(
                        t(R.string.carlink_diag_battery_on),
                        t(R.string.carlink_diag_battery_body),
                    )
                }

            // Hardware ------------------------------------------------------
            CheckId.USB_HOST ->
                if (ok) {
                    // Unlike most checks, USB host shows a body in both the ok and the missing
                    // case.
                    CheckText(
                        t(R.string.carlink_diag_usb_ok),
                        t(R.string.carlink_diag_usb_ok_body),
                    )
                } else {
                    CheckText(
                        t(R.string.carlink_diag_usb_missing),
                        t(R.string.carlink_diag_usb_missing_body),
                    )
                }

            CheckId.WIFI_DIRECT ->
                if (ok) {
                    CheckText(t(R.string.carlink_diag_p2p_ok))
                } else {
                    CheckText(
                        t(R.string.carlink_diag_p2p_missing),
                        t(R.string.carlink_diag_p2p_missing_body),
                    )
                }

            CheckId.H264_DECODER ->
                if (ok) {
                    // The body is the decoder detail, which is null when no decoder info is
                    // attached, leaving a title-only entry.
                    CheckText(t(R.string.carlink_diag_avc_ok), decoderDetail(result.decoder))
                } else {
                    CheckText(
                        t(R.string.carlink_diag_avc_missing),
                        t(R.string.carlink_diag_avc_missing_body),
                    )
                }

            // Network -------------------------------------------------------
            CheckId.PHONE_HOTSPOT ->
                if (ok) {
                    CheckText(t(R.string.carlink_diag_hotspot_ok))
                } else {
                    // The body names the first listed app; with an empty apps list the format
                    // argument is an empty string.
                    CheckText(
                        t(R.string.carlink_diag_hotspot_on_phone),
                        stringResource(
                            R.string.carlink_diag_hotspot_body,
                            result.apps.firstOrNull().orEmpty(),
                        ),
                    )
                }

            // This check has a single fixed text regardless of its status.
            CheckId.UNISOC_USB ->
                CheckText(
                    t(R.string.carlink_diag_unisoc_usb),
                    t(R.string.carlink_diag_unisoc_usb_body),
                )

            // System --------------------------------------------------------
            CheckId.CLOCK ->
                if (ok) {
                    CheckText(t(R.string.carlink_diag_clock_ok))
                } else {
                    CheckText(
                        t(R.string.carlink_diag_clock_wrong),
                        t(R.string.carlink_diag_clock_body),
                    )
                }

            CheckId.STORAGE ->
                if (ok) {
                    CheckText(t(R.string.carlink_diag_storage_ok))
                } else {
                    CheckText(
                        t(R.string.carlink_diag_storage_low),
                        t(R.string.carlink_diag_storage_body),
                    )
                }

            // Interference --------------------------------------------------
            CheckId.OTHER_VPN ->
                if (ok) {
                    CheckText(t(R.string.carlink_diag_vpn_ok))
                } else {
                    CheckText(
                        t(R.string.carlink_diag_vpn_other),
                        t(R.string.carlink_diag_vpn_body),
                    )
                }

            CheckId.COMPETING_APPS ->
                if (ok) {
                    CheckText(t(R.string.carlink_diag_competing_ok))
                } else {
                    // All detected apps are listed, joined with ", ", e.g. two apps A and B become
                    // "A, B" inside the body.
                    CheckText(
                        t(R.string.carlink_diag_competing_found),
                        stringResource(R.string.carlink_diag_competing_body, result.apps.joinToString(", ")),
                    )
                }

            CheckId.HEVC_DECODER ->
                if (ok) {
                    // Mirrors the H.264 arm: the decoder detail is the body on success and may be
                    // null.
                    CheckText(t(R.string.carlink_diag_hevc_ok), decoderDetail(result.decoder))
                } else {
                    CheckText(
                        t(R.string.carlink_diag_hevc_missing),
                        t(R.string.carlink_diag_hevc_missing_body),
                    )
                }
        }

    // Copying sets the fix label onto whichever CheckText the arm produced, keeping every other
    // field as built.
    return text.copy(fixLabel = fixLabel)
}

/** Resource-string shorthand so the `when` arms above stay readable. */
@Composable
private fun t(
    @StringRes id: Int,
): String = stringResource(id)

/**
 * Stereo Bluetooth explanation keyed off the [StereoBluetoothReport]
 * classification, listing the detected signals as evidence.
 */
@Composable
private fun stereoText(result: CheckResult): CheckText {
    // A missing report is treated as NONE, so both cases show the "no stereo Bluetooth" texts.
    val report = result.stereo
    val classification = report?.classification ?: StereoBluetooth.NONE
    if (classification == StereoBluetooth.NONE) {
        return CheckText(
            t(R.string.carlink_diag_stereo_bt_ok),
            t(R.string.carlink_diag_stereo_bt_ok_body),
        )
    }

    // The `!!` cannot throw here: a null report would have produced NONE and returned above. Each
    // signal is turned into its own localized phrase, then joined with the localized separator.
    val evidence =
        report!!.signals
            .map { t(it.textRes()) }
            .joinToString(stringResource(R.string.carlink_diag_stereo_signal_separator))
    // The override note is only attached when the result is marked overridden; otherwise the third
    // field stays null.
    val note = if (result.overridden) stringResource(R.string.carlink_diag_stereo_bt_override_note) else null

    // LIKELY_FALSE_POSITIVE gets the hedged wording; any other classification that is not NONE
    // gets the external-module wording. Both insert the same evidence list.
    return if (classification == StereoBluetooth.LIKELY_FALSE_POSITIVE) {
        CheckText(
            t(R.string.carlink_diag_stereo_bt_maybe),
            stringResource(R.string.carlink_diag_stereo_bt_maybe_body, evidence),
            note,
        )
    } else {
        CheckText(
            t(R.string.carlink_diag_stereo_bt_external),
            stringResource(R.string.carlink_diag_stereo_bt_external_body, evidence),
            note,
        )
    }
}

/**
 * Maps each detection signal to its phrase resource; the `when` is exhaustive, so adding a signal
 * fails compilation until it has a string. It returns only the id, and t resolves it at the call
 * site.
 */
private fun StereoBluetoothSignal.textRes(): Int =
    when (this) {
        StereoBluetoothSignal.MODULE_SERVICE_ANSWERS -> R.string.carlink_diag_stereo_signal_service
        StereoBluetoothSignal.FYT_SETTING -> R.string.carlink_diag_stereo_signal_fyt_setting
        StereoBluetoothSignal.FYT_SERIAL_PORT -> R.string.carlink_diag_stereo_signal_fyt_port
        StereoBluetoothSignal.MODULE_SERIAL_PORT -> R.string.carlink_diag_stereo_signal_module_port
        StereoBluetoothSignal.MODULE_SETTING -> R.string.carlink_diag_stereo_signal_module_setting
    }

/** Decoder name, with its maximum size when both dimensions are known, or null. */
@Composable
private fun decoderDetail(decoder: DecoderInfo?): String? {
    // No decoder info means no detail line at all.
    decoder ?: return null
    val w = decoder.maxWidth
    val h = decoder.maxHeight
    // Size is shown only when both dimensions are known, e.g. width 1920 and height 1080 give
    // "1920×1080"; if either is null only the name is shown.
    return if (w != null && h != null) {
        // `ltr` keeps the decoder name and the WIDTH×HEIGHT label from being
        // reordered inside right-to-left text.
        stringResource(R.string.carlink_diag_decoder_detail, ltr(decoder.name), ltr("${w}×$h"))
    } else {
        // The bare name is still wrapped so it keeps left-to-right order in right-to-left layouts.
        ltr(decoder.name)
    }
}
