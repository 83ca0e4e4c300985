/*
 * Shows the bottom sheets of the settings screen and draws the small previews inside their option
 * tiles. SettingsSheetHost maps a sheet key to one sheet. An advanced setting becomes a
 * ChoiceSheet of its declared options, and each essential key becomes a ChoiceSheet, WifiSheet,
 * TimeSheet or a custom body. Values are read from SettingsUi and written back through
 * SettingsActions. ChoiceSheet stacks SheetTitle above PresetGrid, which lays out PresetTile cards
 * that each draw a Canvas preview or an icon. The Wi-Fi sheets keep their field text in saveable
 * state and check it against SSID and passphrase limits, and most choices close the sheet right
 * after writing while the time sheets stay open until Done.
 */
package com.privinor.app.ui.settings

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import android.os.PowerManager
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.privinor.app.R
import com.privinor.app.ui.premium.Eyebrow
import com.privinor.app.ui.premium.GlassButton
import com.privinor.app.ui.premium.GlassSheet
import com.privinor.app.ui.premium.IonButton
import com.privinor.app.ui.premium.SheetHeader
import com.privinor.app.ui.theme.CarLinkDimens
import com.privinor.app.ui.theme.CarLinkTokens
import com.privinor.app.ui.theme.RenderingMode
import com.privinor.app.ui.theme.ThemeMode
import com.privinor.app.ui.theme.UiProfileMode
import com.privinor.core.settings.Applies
import com.privinor.core.settings.AudioDelay
import com.privinor.core.settings.AudioLevels
import com.privinor.core.settings.CarBrand
import com.privinor.core.settings.ConnectionMethod
import com.privinor.core.settings.Control
import com.privinor.core.settings.DayNight
import com.privinor.core.settings.InterfaceSize
import com.privinor.core.settings.Picture
import com.privinor.core.settings.UnifiedSettings
import com.privinor.core.settings.VehicleProfile
import com.privinor.core.settings.WifiDetails
import com.privinor.core.settings.isValid
import kotlin.collections.emptyList
import kotlin.collections.listOf
import kotlin.math.max
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Background fill for the miniature screens drawn by ScalePreview, PicturePreview and
 * DrivingSidePreview, so the three previews share one frame colour.
 */
private val MiniScreen = Color(0xFF0E141B)

/**
 * Palette for the app-tile grid in ScalePreview. The running tile index modulo the list size picks
 * each colour, so any number of tiles reuses these six in order.
 */
private val MiniApps = listOf(
    Color(0xFF5BD6F0),
    Color(0xFF7EE2A8),
    Color(0xFFFFB547),
    Color(0xFF9DB8FF),
    Color(0xFFFF7A70),
    Color(0xFFEEF2F6),
)

// Picks the sheet for a key and wires its choices to the settings actions.
@Composable
fun SettingsSheetHost(
    key: String?,
    ui: SettingsUi,
    actions: SettingsActions,
    onDismiss: () -> Unit,
) {
    // Advanced settings are checked first, so a key that SheetKey.advanced resolves takes this
    // branch and never reaches the essential sheets below. Its control must be a Control.Choice;
    // any other control kind returns on the next line and nothing is shown for that key.
    SheetKey.advanced(key)?.let { setting ->
        val choice = setting.control as? Control.Choice ?: return
        // The sheet carries the next-connection tag only when the setting applies at the next
        // connection. The stored value for the setting id comes from advancedValues; when the map
        // or the entry is missing, orEmpty supplies a fallback so PresetGrid still has a String to
        // compare against each option value.
        ChoiceSheet(
            title = stringResource(setting.title),
            body = stringResource(setting.description),
            nextConnection = setting.applies == Applies.NEXT_CONNECTION,
            options = choice.options.map { Preset(it.value, it.displayLabel()) },
            selected = ui.advancedValues?.get(setting.id).orEmpty(),
            onSelect = remember(actions, setting, onDismiss) {
                { value ->
                    actions.setAdvanced(setting, value)
                    // Writing and dismissing in one callback closes the sheet as soon as a tile is
                    // tapped. remember keys on actions, setting and onDismiss, so the lambda is
                    // rebuilt only when one of them changes.
                    onDismiss()
                }
            },
            onDismiss = onDismiss,
        )
        // Returning here keeps an advanced key from also falling into the essential-sheet when
        // below.
        return
    }
    // u holds the values edited through UnifiedSettings copies. Display settings such as theme,
    // layout, CarLink size and rendering are read from ui.display instead and written through
    // their own actions.
    val u = ui.unified
    // Shared writer for every sheet that edits UnifiedSettings: it hands the copy function to
    // actions.update and then dismisses. Each sheet passes a lambda such as { it.copy(picture = v)
    // }, so only that one field differs in the copy.
    val select = remember(actions, onDismiss) {
        { change: (UnifiedSettings) -> UnifiedSettings ->
            actions.update(change)
            onDismiss()
        }
    }
    // Each branch builds its own sheet. When SheetKey.essential gives null, the null branch at the
    // end composes nothing.
    when (SheetKey.essential(key)) {
        EssentialSheet.MEDIA_LEVEL,
        EssentialSheet.NAVIGATION_LEVEL,
        EssentialSheet.CALL_LEVEL,
        EssentialSheet.MIC_GAIN,
        -> {
            // The when above matched one of the four level keys for this same key, so the lookup
            // is repeated here to get that value as a non-null local. It then drives the title
            // lookup, the decibel list and the field written below.
            val sheet = SheetKey.essential(key)!!
            // Destructures into title resource, body resource and current decibel value. Media,
            // navigation and calls share the level body text, and the else branch covers MIC_GAIN,
            // the only key left in this branch.
            val (title, body, current) = when (sheet) {
                EssentialSheet.MEDIA_LEVEL -> Triple(
                    R.string.carlink_settings_level_media, R.string.carlink_settings_level_sheet_body,
                    u.mediaLevelDb,
                )
                EssentialSheet.NAVIGATION_LEVEL -> Triple(
                    R.string.carlink_settings_level_navigation, R.string.carlink_settings_level_sheet_body,
                    u.navigationLevelDb,
                )
                EssentialSheet.CALL_LEVEL -> Triple(
                    R.string.carlink_settings_level_calls, R.string.carlink_settings_level_sheet_body,
                    u.callLevelDb,
                )
                else -> Triple(
                    R.string.carlink_settings_mic_gain, R.string.carlink_settings_mic_gain_sheet_body,
                    u.micGainDb,
                )
            }
            // Navigation and mic gain each have their own decibel list, while media and calls both
            // offer AudioLevels.PLAYBACK_DB.
            val choices = when (sheet) {
                EssentialSheet.NAVIGATION_LEVEL -> AudioLevels.NAVIGATION_DB
                EssentialSheet.MIC_GAIN -> AudioLevels.MIC_DB
                else -> AudioLevels.PLAYBACK_DB
            }
            // Each decibel value becomes a tile labelled by levelLabel, and the tile equal to the
            // stored value is marked. remember keys on select and sheet, so the write lambda
            // always targets the field of the open sheet.
            ChoiceSheet(
                title = stringResource(title),
                body = stringResource(body),
                nextConnection = true,
                options = choices.map { Preset(it, levelLabel(it)) },
                selected = current,
                onSelect = remember(select, sheet) {
                    { v: Int ->
                        select { s ->
                            when (sheet) {
                                // Only the field of the open sheet changes. For example, picking a
                                // value on NAVIGATION_LEVEL copies the settings with
                                // navigationLevelDb set to it and leaves the other three levels as
                                // they were.
                                EssentialSheet.MEDIA_LEVEL -> s.copy(mediaLevelDb = v)
                                EssentialSheet.NAVIGATION_LEVEL -> s.copy(navigationLevelDb = v)
                                EssentialSheet.CALL_LEVEL -> s.copy(callLevelDb = v)
                                else -> s.copy(micGainDb = v)
                            }
                        }
                    }
                },
                onDismiss = onDismiss,
            )
        }
        // Connection methods are listed in enum order, each with its label, a detail string and an
        // icon from methodIcon.
        EssentialSheet.CONNECTION_METHOD -> ChoiceSheet(
            title = stringResource(R.string.carlink_settings_method),
            body = stringResource(R.string.carlink_settings_method_sheet_body),
            nextConnection = true,
            options = ConnectionMethod.entries.map { method ->
                val detail = when (method) {
                    // This when is used as a value over the enum without an else, so it must name
                    // every ConnectionMethod. A method added without a detail string therefore
                    // fails to compile here.
                    ConnectionMethod.AUTOMATIC -> R.string.carlink_settings_method_auto_detail
                    ConnectionMethod.SAME_WIFI -> R.string.carlink_settings_method_same_wifi_detail
                    ConnectionMethod.CAR_HOTSPOT -> R.string.carlink_settings_method_hotspot_detail
                    ConnectionMethod.WIFI_DIRECT -> R.string.carlink_settings_method_direct_detail
                    ConnectionMethod.HEADUNIT_SERVER -> R.string.carlink_settings_method_server_detail
                }
                Preset(method, connectionMethodLabel(method), stringResource(detail), methodIcon(method))
            },
            selected = u.connectionMethod,
            onSelect = remember(select) { { v -> select { it.copy(connectionMethod = v) } } },
            onDismiss = onDismiss,
        )
        // The car hotspot is saved through its own action, not copied into UnifiedSettings. No
        // joined network is passed. readFromCar lets the sheet fetch the stored value itself.
        EssentialSheet.CAR_HOTSPOT -> WifiSheet(
            title = stringResource(R.string.carlink_settings_hotspot),
            body = stringResource(R.string.carlink_settings_hotspot_sheet_body),
            initial = u.carHotspot,
            suggestion = null,
            onSave = remember(actions, onDismiss) { { w -> actions.saveCarHotspot(w); onDismiss() } },
            onDismiss = onDismiss,
            readFromCar = actions::readCarHotspot,
        )
        // Home Wi-Fi offers the currently joined network as a suggestion and can look up its saved
        // password. Unlike the car hotspot, it is stored as a UnifiedSettings copy through select,
        // which also dismisses.
        EssentialSheet.SAME_WIFI -> WifiSheet(
            title = stringResource(R.string.carlink_settings_same_wifi),
            body = stringResource(R.string.carlink_settings_same_wifi_sheet_body),
            initial = u.homeWifi,
            suggestion = ui.joinedWifi,
            savedPassword = actions::readSavedWifiPassword,
            onSave = remember(select) { { v -> select { it.copy(homeWifi = v) } } },
            onDismiss = onDismiss,
        )
        // The three quality levels draw PicturePreview at decreasing detail (2, 1, 0), and
        // AUTOMATIC shows an icon instead. The Custom tile is appended only when the stored
        // picture is already CUSTOM.
        EssentialSheet.PICTURE -> ChoiceSheet(
            title = stringResource(R.string.carlink_settings_picture),
            body = stringResource(R.string.carlink_settings_picture_detail),
            nextConnection = true,
            options = listOf(
                Preset(Picture.AUTOMATIC, pictureLabel(Picture.AUTOMATIC), stringResource(R.string.carlink_settings_picture_auto_detail), R.drawable.carlink_ic_brightness_auto),
                Preset(Picture.BEST, pictureLabel(Picture.BEST), stringResource(R.string.carlink_settings_picture_best_detail), preview = { PicturePreview(2) }),
                Preset(Picture.BALANCED, pictureLabel(Picture.BALANCED), stringResource(R.string.carlink_settings_picture_balanced_detail), preview = { PicturePreview(1) }),
                Preset(Picture.LIGHT, pictureLabel(Picture.LIGHT), stringResource(R.string.carlink_settings_picture_light_detail), preview = { PicturePreview(0) }),
            ) + customPreset(u.picture == Picture.CUSTOM, Picture.CUSTOM),
            selected = u.picture,
            onSelect = remember(select) { { v -> select { it.copy(picture = v) } } },
            onDismiss = onDismiss,
        )
        // The fixed sizes preview at scale factors 0.8, 0.9, 1.1 and 1.2 in the non-CarLink style.
        // The Custom tile appears only when CUSTOM is the stored size.
        EssentialSheet.INTERFACE_SIZE -> ChoiceSheet(
            title = stringResource(R.string.carlink_settings_interface_size),
            body = stringResource(R.string.carlink_settings_interface_size_detail),
            nextConnection = true,
            options = listOf(
                Preset(InterfaceSize.SMALL, interfaceSizeLabel(InterfaceSize.SMALL), stringResource(R.string.carlink_settings_size_small_detail), preview = { ScalePreview(0.8f, false) }),
                Preset(InterfaceSize.MEDIUM, interfaceSizeLabel(InterfaceSize.MEDIUM), stringResource(R.string.carlink_settings_size_medium_detail), preview = { ScalePreview(0.9f, false) }),
                Preset(InterfaceSize.LARGE, interfaceSizeLabel(InterfaceSize.LARGE), stringResource(R.string.carlink_settings_size_large_detail), preview = { ScalePreview(1.1f, false) }),
                Preset(InterfaceSize.EXTRA_LARGE, interfaceSizeLabel(InterfaceSize.EXTRA_LARGE), stringResource(R.string.carlink_settings_size_extra_large_detail), preview = { ScalePreview(1.2f, false) }),
            ) + customPreset(u.interfaceSize == InterfaceSize.CUSTOM, InterfaceSize.CUSTOM),
            selected = u.interfaceSize,
            onSelect = remember(select) { { v -> select { it.copy(interfaceSize = v) } } },
            onDismiss = onDismiss,
        )
        // Theme mode is written through actions.setThemeMode rather than UnifiedSettings, and its
        // sheet carries no next-connection tag. Each tile draws AppearancePreview for its mode.
        EssentialSheet.APPEARANCE -> ChoiceSheet(
            title = stringResource(R.string.carlink_settings_appearance),
            body = stringResource(R.string.carlink_settings_appearance_detail),
            nextConnection = false,
            options = ThemeMode.entries.map { mode ->
                val detail = when (mode) {
                    ThemeMode.FOLLOW_SYSTEM -> R.string.carlink_settings_appearance_follow_detail
                    ThemeMode.DARK -> R.string.carlink_settings_appearance_dark_detail
                    ThemeMode.LIGHT -> R.string.carlink_settings_appearance_light_detail
                }
                Preset(mode, themeLabel(mode), stringResource(detail),
                    preview = { AppearancePreview(mode) })
            },
            selected = ui.display.themeMode,
            onSelect = remember(actions, onDismiss) { { v -> actions.setThemeMode(v); onDismiss() } },
            onDismiss = onDismiss,
        )
        // The layout profile is written through actions.setUiProfileMode, with one icon per mode
        // from layoutIcon.
        EssentialSheet.LAYOUT -> ChoiceSheet(
            title = stringResource(R.string.carlink_settings_layout),
            body = stringResource(R.string.carlink_settings_layout_detail),
            nextConnection = false,
            options = UiProfileMode.entries.map { mode ->
                val detail = when (mode) {
                    UiProfileMode.AUTO -> R.string.carlink_settings_layout_auto_detail
                    UiProfileMode.CAR -> R.string.carlink_settings_layout_car_detail
                    UiProfileMode.HANDHELD -> R.string.carlink_settings_layout_handheld_detail
                }
                Preset(mode, layoutLabel(mode), stringResource(detail), layoutIcon(mode))
            },
            selected = ui.display.uiProfileMode,
            onSelect = remember(actions, onDismiss) { { v -> actions.setUiProfileMode(v); onDismiss() } },
            onDismiss = onDismiss,
        )
        // Each entry of carLinkScales becomes a tile captioned with its percentage and previewed
        // in CarLink style at that factor. The stored interfaceScale goes through nearestScale
        // before the comparison, so the marked tile is one of the listed scales rather than the
        // raw stored float.
        EssentialSheet.CARLINK_SIZE -> ChoiceSheet(
            title = stringResource(R.string.carlink_settings_carlink_size),
            body = stringResource(R.string.carlink_settings_carlink_size_detail),
            nextConnection = false,
            options = carLinkScales.map { scale ->
                Preset(scale, carLinkScaleLabel(scale), percentText(scale),
                    preview = { ScalePreview(scale, true) })
            },
            selected = nearestScale(ui.display.interfaceScale),
            onSelect = remember(actions, onDismiss) { { v -> actions.setInterfaceScale(v); onDismiss() } },
            onDismiss = onDismiss,
        )
        // Rendering tiles use one fixed icon per mode, and only the AUTO caption varies.
        EssentialSheet.RENDERING -> ChoiceSheet(
            title = stringResource(R.string.carlink_settings_rendering),
            body = stringResource(R.string.carlink_settings_rendering_detail),
            nextConnection = false,
            options = RenderingMode.entries.map { mode ->
                val detail = when (mode) {
                    // The AUTO caption explains what AUTO currently resolves to: the lite text
                    // when ui.display.autoLite is true, otherwise the full text.
                    RenderingMode.AUTO -> if (ui.display.autoLite)
                        R.string.carlink_settings_rendering_auto_detail_lite
                    else R.string.carlink_settings_rendering_auto_detail_full
                    RenderingMode.FULL -> R.string.carlink_settings_rendering_full_detail
                    RenderingMode.LITE -> R.string.carlink_settings_rendering_lite_detail
                }
                val icon = when (mode) {
                    RenderingMode.AUTO -> R.drawable.carlink_ic_devices
                    RenderingMode.FULL -> R.drawable.carlink_ic_dashboard_filled
                    RenderingMode.LITE -> R.drawable.carlink_ic_dashboard
                }
                Preset(mode, renderingLabel(mode), stringResource(detail), icon)
            },
            selected = ui.display.renderingMode,
            onSelect = remember(actions, onDismiss) { { v -> actions.setRenderingMode(v); onDismiss() } },
            onDismiss = onDismiss,
        )
        // Day/night mode is stored in UnifiedSettings and applies at the next connection. Every
        // DayNight entry is listed with an icon from dayNightIcon.
        EssentialSheet.DAY_NIGHT -> ChoiceSheet(
            title = stringResource(R.string.carlink_settings_daynight),
            body = stringResource(R.string.carlink_settings_daynight_detail),
            nextConnection = false,
            options = DayNight.entries.map { mode ->
                val detail = when (mode) {
                    DayNight.AUTOMATIC -> R.string.carlink_settings_daynight_auto_detail
                    DayNight.DAY -> R.string.carlink_settings_daynight_day_detail
                    DayNight.NIGHT -> R.string.carlink_settings_daynight_night_detail
                    DayNight.SCHEDULE -> R.string.carlink_settings_daynight_schedule_detail
                }
                Preset(mode, dayNightLabel(mode), stringResource(detail), dayNightIcon(mode))
            },
            selected = u.dayNight,
            onSelect = remember(select) { { v -> select { it.copy(dayNight = v) } } },
            onDismiss = onDismiss,
        )
        // The time sheets call actions.update directly instead of select, so stepping or picking a
        // preset saves at once but keeps the sheet open until Done. Presets are whole evening
        // hours converted to minutes of the day; for example, 18 becomes 1080.
        EssentialSheet.NIGHT_START -> TimeSheet(
            title = stringResource(R.string.carlink_settings_night_start),
            minute = u.nightStartMinute,
            presets = listOf(18, 19, 20, 21).map { it * 60 },
            onChange = remember(actions) { { v -> actions.update { it.copy(nightStartMinute = v) } } },
            onDismiss = onDismiss,
        )
        // Morning presets are hours 5 to 8, that is minutes 300, 360, 420 and 480.
        EssentialSheet.NIGHT_END -> TimeSheet(
            title = stringResource(R.string.carlink_settings_night_end),
            minute = u.nightEndMinute,
            presets = listOf(5, 6, 7, 8).map { it * 60 },
            onChange = remember(actions) { { v -> actions.update { it.copy(nightEndMinute = v) } } },
            onDismiss = onDismiss,
        )
        // The stored value is the Boolean rightHandDrive: false selects the left-hand tile and
        // true the right-hand one, each drawing DrivingSidePreview for that side.
        EssentialSheet.DRIVING_SIDE -> ChoiceSheet(
            title = stringResource(R.string.carlink_settings_driving_side),
            body = stringResource(R.string.carlink_settings_driving_side_detail),
            nextConnection = true,
            options = listOf(
                Preset(false, stringResource(R.string.carlink_settings_drive_left), stringResource(R.string.carlink_settings_drive_left_detail), preview = { DrivingSidePreview(false) }),
                Preset(true, stringResource(R.string.carlink_settings_drive_right), stringResource(R.string.carlink_settings_drive_right_detail), preview = { DrivingSidePreview(true) }),
            ),
            selected = u.rightHandDrive,
            onSelect = remember(select) { { v -> select { it.copy(rightHandDrive = v) } } },
            onDismiss = onDismiss,
        )
        // soundThroughCarBluetooth false selects the tile labelled with the CarLink sound string,
        // and true selects the Bluetooth tile.
        EssentialSheet.SOUND -> ChoiceSheet(
            title = stringResource(R.string.carlink_settings_sound),
            body = stringResource(R.string.carlink_settings_sound_detail),
            nextConnection = true,
            options = listOf(
                Preset(false, stringResource(R.string.carlink_settings_sound_carlink), stringResource(R.string.carlink_settings_sound_carlink_detail), R.drawable.carlink_ic_volume_up),
                Preset(true, stringResource(R.string.carlink_settings_sound_bluetooth), stringResource(R.string.carlink_settings_sound_bluetooth_detail), R.drawable.carlink_ic_bluetooth),
            ),
            selected = u.soundThroughCarBluetooth,
            onSelect = remember(select) { { v -> select { it.copy(soundThroughCarBluetooth = v) } } },
            onDismiss = onDismiss,
        )
        // Audio delay lists every AudioDelay entry without icons or previews, so these tiles show
        // only a title and a caption.
        EssentialSheet.AUDIO_DELAY -> ChoiceSheet(
            title = stringResource(R.string.carlink_settings_audio_delay),
            body = stringResource(R.string.carlink_settings_audio_delay_detail),
            nextConnection = true,
            options = AudioDelay.entries.map { delay ->
                val detail = when (delay) {
                    AudioDelay.LOW -> R.string.carlink_settings_audio_delay_low_detail
                    AudioDelay.NORMAL -> R.string.carlink_settings_audio_delay_normal_detail
                    AudioDelay.HIGH -> R.string.carlink_settings_audio_delay_high_detail
                }
                Preset(delay, audioDelayLabel(delay), stringResource(detail))
            },
            selected = u.audioDelay,
            onSelect = remember(select) { { v -> select { it.copy(audioDelay = v) } } },
            onDismiss = onDismiss,
        )
        // callAudioAsMedia false selects the phone-stream tile and true the media-stream tile.
        EssentialSheet.CALL_STREAM -> ChoiceSheet(
            title = stringResource(R.string.carlink_settings_call_stream),
            body = stringResource(R.string.carlink_settings_call_stream_detail),
            nextConnection = true,
            options = listOf(
                Preset(false, stringResource(R.string.carlink_settings_call_stream_phone), stringResource(R.string.carlink_settings_call_stream_phone_detail), R.drawable.carlink_ic_call),
                Preset(true, stringResource(R.string.carlink_settings_call_stream_media), stringResource(R.string.carlink_settings_call_stream_media_detail), R.drawable.carlink_ic_volume_up),
            ),
            selected = u.callAudioAsMedia,
            onSelect = remember(select) { { v -> select { it.copy(callAudioAsMedia = v) } } },
            onDismiss = onDismiss,
        )
        // Power and car brand build their own bodies inside SettingsSheet instead of going through
        // ChoiceSheet.
        EssentialSheet.POWER -> SettingsSheet(onDismiss = onDismiss) { PowerSheet(ui, actions, onDismiss) }
        EssentialSheet.CAR_BRAND -> SettingsSheet(onDismiss = onDismiss) {
            // The car brand sheet always shows the next-connection tag.
            SheetTitle(stringResource(R.string.carlink_settings_car_brand), stringResource(R.string.carlink_settings_car_brand_sheet_body), true)
            // The picker gets both the explicit brand and the detected one. Choosing saves through
            // setCarBrand and then closes the sheet.
            CarBrandPicker(ui.carBrand, ui.detectedBrand, remember(actions, onDismiss) { { b -> actions.setCarBrand(b); onDismiss() } })
        }
        // Wheel keys are written through actions.update without dismissing, and closing the sheet
        // is left to the onDismiss passed into WheelKeysSheet.
        EssentialSheet.WHEEL_KEYS ->
            WheelKeysSheet(
                keys = u.wheelKeys,
                onChange = remember(actions) { { v -> actions.update { it.copy(wheelKeys = v) } } },
                onDismiss = onDismiss,
            )
        // A key that maps to no essential sheet composes nothing.
        null -> {}
    }
}

// ── Car brand ───────────────────────────────────────────────────────────────

/**
 * The visual emblem picker: popular brands first, then luxury, motorcycles, and the
 * neutral "other". The currently effective brand (explicit choice, else the detected
 * one, else "other") is handed to each grid as the current one.
 *
 * Choosing a brand calls [onSelect]. When [note] is set, the brand note follows the
 * grids.
 */
@Composable
fun CarBrandPicker(
    selected: CarBrand?,
    detected: CarBrand?,
    onSelect: (CarBrand) -> Unit,
    note: Boolean = true,
) {
    val dimens = CarLinkTokens.dimens
    // current is the brand marked in every grid. With no explicit choice the detected brand
    // appears selected, and with neither brand set the OTHER chip is selected.
    val current = brandInEffect(selected, detected)
    // OTHER is held back from the category lists so it can sit alone at the foot.
    val named = CarBrand.entries.filter { it != CarBrand.OTHER }
    // Popular means every named brand that is neither luxury nor motorcycle. The luxury and
    // motorcycle lists are filtered independently, so a brand flagged as both would appear in both
    // grids.
    val popular = named.filter { !it.luxury && !it.motorcycle }
    val luxury = named.filter { it.luxury }
    val motorcycles = named.filter { it.motorcycle }

    // selectableGroup marks the chips as one selection set for accessibility services.
    Column(modifier = Modifier.selectableGroup()) {
        Eyebrow(stringResource(R.string.carlink_settings_car_popular))
        Spacer(Modifier.height(dimens.targetGap))
        BrandGrid(popular, current, onSelect)
        Spacer(Modifier.height(dimens.gutter))

        Eyebrow(stringResource(R.string.carlink_settings_car_luxury))
        Spacer(Modifier.height(dimens.targetGap))
        BrandGrid(luxury, current, onSelect)
        Spacer(Modifier.height(dimens.gutter))

        Eyebrow(stringResource(R.string.carlink_settings_car_motorcycles))
        Spacer(Modifier.height(dimens.targetGap))
        BrandGrid(motorcycles, current, onSelect)
        // A doubled gap separates the neutral option from the category grids above it.
        Spacer(Modifier.height(dimens.targetGap * 2))

        // The neutral option sits at the foot.
        BrandGrid(listOf(CarBrand.OTHER), current, onSelect)
    }

    // The note is composed after the picker's Column, as a sibling in the caller's layout.
    if (note) {
        Spacer(Modifier.height(dimens.gutter))
        CarBrandNote(selected, detected)
    }
}

/** The explicit choice, else the detected brand, else "other". */
private fun brandInEffect(selected: CarBrand?, detected: CarBrand?): CarBrand =
    selected ?: detected ?: CarBrand.OTHER

/**
 * Explains how the effective brand affects mirroring, warns about an explicit BYD choice that
 * detection does not confirm, and tags the detected car. showChoice adds a check-marked heading
 * for the chosen brand above all of this.
 */
@Composable
fun CarBrandNote(
        selected: CarBrand?,
        detected: CarBrand?,
        showChoice: Boolean = false,
) {
    val dimens = CarLinkTokens.dimens
    val colors = MaterialTheme.colorScheme
    val brand = brandInEffect(selected, detected)
    // A brand with the BYD_DILINK profile switches the info icon to its filled, primary-tinted
    // form and the text to the BYD explanation.
    val autoDetectsMirror = brand.profile == VehicleProfile.BYD_DILINK

    if (showChoice) {
        // Checkmark in front of the chosen brand's label.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                painter = painterResource(R.drawable.carlink_ic_check_circle_filled),
                contentDescription = null,
                modifier = Modifier.size(dimens.iconTertiary + 6.dp),
                tint = colors.primary,
            )
            // Car layouts get a wider gap between icon and text, 14dp against 10dp.
            Spacer(Modifier.width(if (isCar()) 14.dp else 10.dp))
            // This label uses selected ?: detected without the OTHER fallback of brandInEffect, so
            // when neither is set carBrandLabel receives null.
            Text(
                text = carBrandLabel(selected ?: detected),
                style = MaterialTheme.typography.titleMedium,
                color = colors.onSurface,
            )
        }
        Spacer(Modifier.height(dimens.targetGap * 1.5f))
    }

    Row(verticalAlignment = Alignment.Top) {
        Icon(
            painter = painterResource(
                if (autoDetectsMirror) R.drawable.carlink_ic_info_filled
                else R.drawable.carlink_ic_info,
            ),
            contentDescription = null,
            modifier =
                    Modifier.padding(top = 2.dp).size(dimens.iconTertiary + 4.dp),
            tint = if (autoDetectsMirror) colors.primary else colors.onSurfaceVariant,
        )
        Spacer(Modifier.width(if (isCar()) 14.dp else 10.dp))
        Text(
            text =
                    stringResource(
                            if (autoDetectsMirror) R.string.carlink_settings_car_explain_byd
                            else R.string.carlink_settings_car_explain_other,
                    ),
            style = MaterialTheme.typography.bodyMedium,
            color = colors.onSurfaceVariant,
        )
    }
    // Shown in the error colour when BYD was chosen explicitly but detection did not report BYD,
    // including when nothing was detected.
    if (selected == CarBrand.BYD && detected != CarBrand.BYD) {
        Spacer(Modifier.height(dimens.targetGap))
        Text(
            text = stringResource(R.string.carlink_settings_car_byd_not_dilink),
            style = MaterialTheme.typography.bodyMedium,
            color = colors.error,
        )
    }
    // The detected car is shown last, as a tag.
    Spacer(Modifier.height(dimens.targetGap * 1.5f))
    // detectedCarLabel is passed the detected brand even when it is null, so the tag is drawn in
    // every case.
    Tag(detectedCarLabel(detected), colors.onSurfaceVariant, R.drawable.carlink_ic_search)
}

/**
 * Wraps one FilterChip per brand into rows at the available width. The chip equal to current is
 * shown selected, and a tap reports that brand through onSelect.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
private fun BrandGrid(
        brands: List<CarBrand>,
        current: CarBrand,
        onSelect: (CarBrand) -> Unit,
) {
    val gap = CarLinkTokens.dimens.targetGap

    BoxWithConstraints(Modifier.fillMaxWidth()) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(gap),
            verticalArrangement = Arrangement.spacedBy(gap),
        ) {
            brands.forEach { brand ->
                FilterChip(
                    selected = brand == current,
                    onClick = { onSelect(brand) },
                    label = { Text(carBrandLabel(brand)) },
                )
            }
        }
    }
}

/**
 * Every sheet in this file goes through this wrapper, so changing the container here changes all
 * settings sheets at once.
 */
@Composable
fun SettingsSheet(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) =
    GlassSheet(onDismiss = onDismiss, content = content)

/**
 * Title block for settings sheets.
 *
 * Pass [nextConnection] = true to show the next-connection tag below the header.
 */
@Composable
fun SheetTitle(
    title: String,
    body: String?,
    nextConnection: Boolean,
) {
    SheetHeader(title = title, body = body)

    if (nextConnection) {
        Spacer(Modifier.height(14.dp))
        NextConnectionTag()
    }

    // Bottom spacer: 1.25 × gutter
    val spacing = CarLinkTokens.dimens
    // The bottom gap grows with the theme gutter, so sheets keep the same spacing under the header
    // on car and handheld dimensions.
    Spacer(Modifier.height(spacing.gutter * 1.25f))
}

/** Content of a brand tile: brand label, optional BYD extras line and a check mark when selected. */
@Composable
private fun BrandTileContent(
    selected: Boolean,
    car: Boolean,
    carBrand: CarBrand,
    scheme: ColorScheme,
    narrow: Boolean,
) {
    // Car layouts use more padding, 18dp by 12dp, than touch layouts, 14dp by 8dp.
    val tight = 8.dp
    val padding = if (car) 18.dp else 14.dp
    val vpadding = if (car) 12.dp else tight

    // The text column takes the remaining width through weight, which keeps the check mark at the
    // end of the tile.
    Row(
        modifier =
            Modifier
                .fillMaxSize()
                .padding(horizontal = padding, vertical = vpadding),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Narrow tiles use titleSmall and wider ones titleMedium; BrandGrid decides which
            // applies.
            Text(
                // Zero-width space lets hyphenated names wrap after the hyphen.
                text = carBrandLabel(carBrand).replace("-", "-\u200b"),
                color = if (selected) scheme.primary else scheme.onSurface,
                style = if (narrow) MaterialTheme.typography.titleSmall else MaterialTheme.typography.titleMedium,
            )
            // Brands with the BYD_DILINK profile add a second line with the BYD extras string.
            if (carBrand.profile == VehicleProfile.BYD_DILINK) {
                Text(
                    text = stringResource(R.string.carlink_settings_car_byd_extras),
                    color = scheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        // The check mark is added only for the selected brand, after an 8dp gap.
        if (selected) {
            Spacer(Modifier.width(8.dp))
            Icon(
                painter = painterResource(R.drawable.carlink_ic_check_circle_filled),
                contentDescription = null,
                tint = scheme.primary,
                modifier = Modifier.size(CarLinkTokens.dimens.iconTertiary + 6.dp),
            )
        }
    }
}

/**
 * The "Custom" preset, listed only when [show] is true.
 */
@Composable
private fun <T> customPreset(show: Boolean, value: T): List<Preset<T>> =
    if (show) {
        // The trailing false is passed positionally to Preset after the tune icon, so this tile
        // has a caption and an icon but no preview.
        listOf(
            Preset(
                value,
                stringResource(R.string.carlink_settings_custom),
                stringResource(R.string.carlink_settings_custom_detail),
                R.drawable.carlink_ic_tune,
                false,
            ),
        )
    } else {
        // An empty list lets callers append with + whatever the condition.
        emptyList()
    }

/**
 * Puts a title block above a grid of presets inside a settings sheet. What a selection does, and
 * whether the sheet closes, is left entirely to the caller's onSelect and onDismiss.
 */
@Composable
fun <T> ChoiceSheet(
    title: String,
    body: String?,
    nextConnection: Boolean,
    options: List<Preset<T>>,
    selected: T,
    onSelect: (T) -> Unit,
    onDismiss: () -> Unit,
) {
    SettingsSheet(onDismiss) {
        SheetTitle(title, body, nextConnection)
        PresetGrid(options = options, selected = selected, onSelect = onSelect)
    }
}

/** Grid of preset tiles. The column count derives from the available width and the option
 * count; tiles in a row share an equal width, and the row stretches each tile to the height of
 * its tallest one. Missing tiles in the last row are filled with spacers. */
@Composable
fun <T> PresetGrid(
    options: List<Preset<T>>,
    selected: T,
    onSelect: (T) -> Unit,
) {
    val gap = CarLinkTokens.dimens.targetGap
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Car layouts ask for wider tiles, 250dp against 150dp, so they get fewer columns at the
        // same width.
        val minTile = if (isCar()) 250.dp else 150.dp
        // This counts how many minimum-width tiles plus their gaps fit. With a 400dp width, a
        // 150dp minimum and a 12dp gap, (400 + 12) / (150 + 12) = 2.54, giving 2 columns; max
        // keeps at least 1 on very narrow widths.
        val fit = max(1, ((maxWidth + gap) / (minTile + gap)).toInt())
        // Columns are also capped by the option count and by 4. For example, two options on a wide
        // screen still give two columns, never empty ones.
        var columns = minOf(fit, options.size, 4)
        // Prefer an even split over a lopsided 3+1 for four options.
        if (options.size == 4 && columns == 3) columns = 2
        Column(verticalArrangement = Arrangement.spacedBy(gap), horizontalAlignment = Alignment.Start) {
            // chunked splits the options into rows of the column count, and only the last row can
            // be shorter.
            options.chunked(columns).forEach { row ->
                Row(
                    modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.spacedBy(gap),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Every tile gets an equal weight, and fillMaxHeight with the row's
                    // IntrinsicSize.Min height stretches all tiles to the tallest one. A tap on a
                    // disabled preset calls nothing.
                    row.forEach { preset ->
                        PresetTile(
                            preset = preset,
                            selected = preset.value == selected,
                            onClick = { if (preset.enabled) onSelect(preset.value) },
                            modifier = Modifier.weight(1f).fillMaxHeight(),
                        )
                    }
                    // Spacers with the same weight fill the missing slots, so the last row's tiles
                    // keep the width of full rows. For example, five options in three columns
                    // leave one spacer.
                    repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}

/** SSID + password sheet. */
@Composable
private fun WifiSheet(
    title: String,
    body: String,
    initial: WifiDetails,
    suggestion: String?,
    onSave: (WifiDetails) -> Unit,
    onDismiss: () -> Unit,
    readFromCar: (suspend () -> WifiDetails?)? = null,
    savedPassword: (suspend (String) -> String?)? = null,
) {
    // rememberSaveable so field edits survive process death and rotation.
    val ssid = rememberSaveable { mutableStateOf(initial.ssid) }
    // The password also starts from the stored value, and reveal starts hidden on a first open but
    // keeps its state across recreation.
    val password = rememberSaveable { mutableStateOf(initial.password) }
    val reveal = rememberSaveable { mutableStateOf(false) }
    // Reads the car's configured hotspot; the reader is supplied by the caller.
    val reading = remember { mutableStateOf(false) }
    // unreadable is saveable but reading above is plain remember. After recreation the in-progress
    // flag starts false again, while the failed-read hint stays.
    val unreadable = rememberSaveable { mutableStateOf(false) }
    // Reads run in the composition's scope, so leaving the sheet cancels a read that is still in
    // progress.
    val scope = rememberCoroutineScope()
    // read does nothing without a reader or while reading is true, which keeps taps during a read
    // from starting a second one.
    val read: () -> Unit = {
        if (readFromCar != null && !reading.value) {
            // runCatching turns a reader that throws into a null result, so readWifiFromCar sees a
            // failure the same way as a missing value.
            scope.launch { readWifiFromCar({ runCatching { readFromCar() }.getOrNull() }, reading, unreadable, ssid, password) }
        }
    }
    // Auto-read only on first open (empty SSID); a cleared field stays manual (no re-fetch).
    LaunchedEffect(Unit) { if (initial.ssid.isEmpty()) read() }
    // current is rebuilt from the field text on every recomposition, and it is what Save checks
    // and stores.
    val current = WifiDetails(ssid.value, password.value)
    // SSID length counts UTF-8 bytes against the 32-octet limit, not characters. Eleven three-byte
    // characters make 33 bytes and are flagged.
    val nameTooLong = ssid.value.toByteArray(Charsets.UTF_8).size > 32
    // An empty password is accepted; otherwise it needs 8 to 63 characters, the WPA passphrase
    // range. Both flags only drive the field error texts.
    val badPassword = password.value.isNotEmpty() && password.value.length !in 8..63
    val gap = CarLinkTokens.dimens.targetGap
    SettingsSheet(onDismiss = onDismiss) {
        // The lookup and the reader are adapted to the content's parameter types. The
        // saved-password lookup goes through applySavedPassword, and the read-from-car adapter
        // ignores its argument and calls read, keeping the same in-progress guard.
        WifiSheetContent(
            title, body, ssid, password, nameTooLong, badPassword, current, initial, onSave, gap, scope,
            reveal, reading, unreadable, read, suggestion,
            savedPassword = if (savedPassword != null) { name, field -> applySavedPassword(savedPassword, name, field) } else null,
            readFromCar = if (readFromCar != null) { _ -> read() } else null,
        )
    }
}

/**
 * Body of the Wi-Fi sheet: optional "use current network" and read-from-car buttons,
 * the SSID and password fields, and the save / forget actions.
 */
@Composable
internal fun ColumnScope.WifiSheetContent(
    title: String,
    body: String,
    ssid: MutableState<String>,
    password: MutableState<String>,
    nameError: Boolean,
    passwordError: Boolean,
    details: WifiDetails,
    initial: WifiDetails,
    onSave: (WifiDetails) -> Unit,
    gap: Dp,
    scope: CoroutineScope,
    reveal: MutableState<Boolean>,
    reading: MutableState<Boolean>,
    unreadable: MutableState<Boolean>,
    read: () -> Unit,
    suggestion: String? = null,
    savedPassword: (suspend (String, MutableState<String>) -> Unit)? = null,
    readFromCar: ((MutableState<WifiDetails?>) -> Unit)? = null,
) {
    // Every Wi-Fi sheet shows the next-connection tag.
    SheetTitle(title, body, nextConnection = true)
    // Offer the suggested network only when it differs from the SSID already entered.
    suggestion?.let { networkName ->
        if (networkName != ssid.value) {
            // The label includes the network name. The click's remember keys cover every value it
            // uses, so a new suggestion or lookup rebuilds it.
            GlassButton(
                stringResource(R.string.carlink_settings_wifi_use_current, networkName),
                onClick = remember(ssid, networkName, savedPassword, scope, password) {
                    { useSuggestion(networkName, savedPassword, scope, ssid, password) }
                },
                icon = R.drawable.carlink_ic_wifi,
            )
            Spacer(Modifier.height(gap * 1.5f))
        }
    }
    // Read-from-car button, with a hint when the car's hotspot could not be read.
    readFromCar?.let {
        // The label switches to the reading text while reading is true. A tap calls read, which
        // ignores taps during a read.
        GlassButton(
            stringResource(
                if (reading.value) R.string.carlink_settings_hotspot_reading
                else R.string.carlink_settings_hotspot_read,
            ),
            onClick = read,
            icon = R.drawable.carlink_ic_wifi_tethering,
        )
        // The hint appears after a read that set unreadable, and it stays through recreation
        // because that flag is saveable.
        if (unreadable.value) {
            Spacer(Modifier.height(gap))
            Text(
                text = stringResource(R.string.carlink_settings_hotspot_unreadable),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Spacer(Modifier.height(gap * 1.5f))
    }
    // Edits write straight into WifiSheet's state, so its validity flags and current follow each
    // keystroke.
    WifiField(
        value = ssid.value,
        onChange = remember(ssid) { { ssid.value = it } },
        label = stringResource(R.string.carlink_settings_wifi_name),
        icon = R.drawable.carlink_ic_wifi,
        error = if (nameError) {
            stringResource(R.string.carlink_settings_wifi_name_error)
        } else {
            null
        },
    )
    Spacer(Modifier.height(gap))
    // The password field masks its text unless reveal is on, and its trailing control flips
    // reveal.
    WifiField(
        value = password.value,
        onChange = remember(password) { { password.value = it } },
        label = stringResource(R.string.carlink_settings_wifi_password),
        icon = R.drawable.carlink_ic_lock,
        error = if (passwordError) {
            stringResource(R.string.carlink_settings_wifi_password_error)
        } else {
            null
        },
        password = true,
        reveal = reveal.value,
        onReveal = remember(reveal) { { reveal.value = !reveal.value } },
    )
    Spacer(Modifier.height(CarLinkTokens.dimens.gutter * 1.5f))
    Row(
        horizontalArrangement = Arrangement.spacedBy(gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Save is dimmed to 40% and its click does nothing until details.isValid() passes. This
        // gate is separate from the nameError and passwordError messages.
        IonButton(
            stringResource(R.string.carlink_settings_wifi_save),
            onClick = remember(details, onSave) { { if (details.isValid()) onSave(details) } },
            modifier = Modifier.alpha(if (details.isValid()) 1f else 0.4f),
            icon = R.drawable.carlink_ic_check,
        )
        // Forget appears only when a network was stored when the sheet opened. It saves a default
        // WifiDetails() through the same onSave, which for both Wi-Fi sheets in SettingsSheetHost
        // also dismisses.
        if (initial.ssid.isNotEmpty()) {
            GlassButton(
                stringResource(R.string.carlink_settings_wifi_forget),
                onClick = remember(onSave) { { onSave(WifiDetails()) } },
                icon = R.drawable.carlink_ic_delete,
            )
        }
    }
}

/**
 * The SSID changes at once, while the password lookup is launched in scope and is handed the
 * password state to fill when it finishes. Without a lookup, the password field keeps whatever it
 * already held.
 */
private fun useSuggestion(
    name: String,
    savedPassword: (suspend (String, MutableState<String>) -> Unit)?,
    scope: CoroutineScope,
    ssid: MutableState<String>,
    password: MutableState<String>,
) {
    // Prefill the suggested SSID and, when a lookup is available, its saved password.
    ssid.value = name
    savedPassword?.let { lookup -> scope.launch { lookup(name, password) } }
}

/**
 * Single-line outlined input for Wi-Fi settings. When [password] is set, the text is masked
 * unless [reveal] is true, and a trailing show/hide control calls [onReveal].
 */
@Composable
private fun WifiField(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    icon: Int,
    error: String?,
    password: Boolean = false,
    reveal: Boolean = false,
    onReveal: () -> Unit = {},
) {
    val scheme = MaterialTheme.colorScheme
    val colors = CarLinkTokens.colors
    // The container uses the glass fill in both focus states, so focus shows only through the
    // border, label and cursor. The password reveal control is a clickable text with padding on
    // both sides of the clip, which gives it a larger touch area than its text.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        textStyle = MaterialTheme.typography.bodyLarge,
        label = { Text(label) },
        leadingIcon = {
            Icon(
                painter = painterResource(icon),
                contentDescription = null,
                modifier = Modifier.size(CarLinkTokens.dimens.iconTertiary + 4.dp),
            )
        },
        trailingIcon = if (password) {
            {
                // Password: reveal toggle inside the field.
                Text(
                    text = stringResource(
                        if (reveal) R.string.carlink_settings_wifi_hide
                        else R.string.carlink_settings_wifi_show,
                    ),
                    color = scheme.primary,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier
                        .padding(end = 12.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .clickable(role = Role.Button, onClick = onReveal)
                        .padding(12.dp),
                )
            }
        } else {
            null
        },
        supportingText = if (error != null) {
            { Text(error) }
        } else {
            null
        },
        isError = error != null,
        visualTransformation = if (password && !reveal) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            keyboardType = if (password) KeyboardType.Password else KeyboardType.Text,
        ),
        singleLine = true,
        shape = MaterialTheme.shapes.medium,
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = colors.glassFill,
            unfocusedContainerColor = colors.glassFill,
            focusedBorderColor = scheme.primary,
            unfocusedBorderColor = colors.glassStrokeTop,
            focusedLabelColor = scheme.primary,
            cursorColor = scheme.primary,
        ),
    )
}

/**
 * Picker sheet for a minute of the day: step buttons and [presets]; each change reports through
 * [onChange] and Done dismisses the sheet.
 */
@Composable
private fun TimeSheet(title: String, minute: Int, presets: List<Int>, onChange: (Int) -> Unit, onDismiss: () -> Unit) {
    // The Done button in the content dismisses, while every step or preset reports through
    // onChange without closing.
    SettingsSheet(onDismiss = onDismiss) {
        TimeSheetContent(minute, onChange, presets, title, CarLinkTokens.dimens, onDismiss)
    }
}

// Content of the time picker sheet: a large clock readout, earlier and later
// step buttons, a grid of preset times and a done button.
@Composable
internal fun ColumnScope.TimeSheetContent(
    minute: Int,
    onChange: (Int) -> Unit,
    presets: List<Int>,
    title: String,
    dimens: CarLinkDimens,
    onDismiss: () -> Unit,
) {
    // Time pickers have no body text and no next-connection tag.
    SheetTitle(title, null, false)
    // The large readout shows the current minute as clockText formats it.
    Text(
        clockText(minute),
        color = MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.displayLarge,
    )
    Spacer(Modifier.height(dimens.gutter))
    Row(
        horizontalArrangement = Arrangement.spacedBy(dimens.targetGap),
    ) {
        // Steps move 15 minutes and wrap across midnight. From minute 5 (00:05), Earlier gives
        // wrap(-10): -10 % 1440 is -10, plus 1440 is 1430, so the time is 23:50.
        GlassButton(
            text = stringResource(R.string.carlink_settings_time_earlier),
            onClick = { onChange(wrap(minute - 15)) },
            icon = R.drawable.carlink_ic_expand_more,
        )
        // From minute 1435, Later gives wrap(1450) = 10.
        GlassButton(
            text = stringResource(R.string.carlink_settings_time_later),
            onClick = { onChange(wrap(minute + 15)) },
            icon = R.drawable.carlink_ic_expand_less,
        )
    }
    Spacer(Modifier.height(dimens.gutter * 1.5f))
    // A preset tile is marked only when minute equals it exactly, so after a 15-minute step no
    // tile may be marked. With four presets, PresetGrid never uses three columns.
    PresetGrid(presets.map { Preset(it, clockText(it)) }, minute, onChange)
    Spacer(Modifier.height(dimens.gutter * 1.5f))
    // Done only dismisses, since every change was already reported through onChange.
    IonButton(
        text = stringResource(R.string.carlink_settings_done),
        onClick = onDismiss,
        icon = R.drawable.carlink_ic_check,
    )
}

// Keeps a minute-of-day value within 0 until 1440, wrapping around midnight.
private fun wrap(minute: Int): Int = ((minute % 1440) + 1440) % 1440

// Draws a miniature car screen whose elements grow with [scale]: cards and pills
// for the CarLink layout, otherwise a dock with an app-icon grid.
@Composable
fun ScalePreview(scale: Float, carLink: Boolean = false) {
    val accent = MaterialTheme.colorScheme.primary
    // The frame keeps a 16:9 ratio at any width, and every position below is a fraction of size.
    Canvas(modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f)) {
        // The corner radius is a tenth of the shorter side; a 160 by 90 px canvas gets 9 px.
        val corner = CornerRadius(size.minDimension * 0.1f)
        drawRoundRect(MiniScreen, cornerRadius = corner)
        drawRoundRect(
            color = Color.White.copy(alpha = 0.14f),
            cornerRadius = corner,
            style = Stroke(width = 1.dp.toPx()),
        )
        // pad is a tenth of the height and frames everything; it does not grow with scale.
        val pad = size.height * 0.1f
        if (carLink) {
            // CarLink: a navigation pill pinned top-left, then two cards below it.
            val navH = size.height * 0.09f * scale
            // The pill height navH grows with scale. At 90 px height it is 8.1 px at scale 1 and
            // 9.72 px at 1.2, and the pill width is 38% of the width times scale.
            drawRoundRect(
                color = Color.White.copy(alpha = 0.85f),
                topLeft = Offset(pad, pad),
                size = Size(size.width * 0.38f * scale, navH),
                cornerRadius = CornerRadius(navH / 2f),
            )
            // A dimmer sub-line below the pill.
            drawRoundRect(
                color = Color.White.copy(alpha = 0.35f),
                topLeft = Offset(pad, pad + navH * 1.7f),
                size = Size(size.width * 0.5f * scale, navH * 0.6f),
                cornerRadius = CornerRadius(navH / 2f),
            )
            // Cards start below the pill and its sub-line and take the rest of the height, but
            // never less than navH. A large scale therefore shortens the cards instead of pushing
            // them out of the frame.
            val cardTop = pad + navH * 3.2f
            val cardH = (size.height - cardTop - pad).coerceAtLeast(navH)
            val gap = pad
            // The two cards share the width left after three gaps: left edge, middle and right
            // edge.
            val cardW = (size.width - 3 * gap) / 2f
            repeat(2) {
                drawRoundRect(
                    color = Color.White.copy(alpha = 0.09f),
                    topLeft = Offset(pad + it * (cardW + gap), cardTop),
                    size = Size(cardW, cardH),
                    cornerRadius = CornerRadius(cardH * 0.2f),
                )
            }
            // Accent pill pinned bottom-left, scaled with the same factor.
            drawRoundRect(
                color = accent,
                topLeft = Offset(pad, size.height - pad - navH * 1.4f),
                size = Size(size.width * 0.22f * scale, navH * 1.4f),
                cornerRadius = CornerRadius(navH * 1f),
            )
            // The CarLink preview stops here, and the sidebar and grid below belong only to the
            // other style.
            return@Canvas
        }
        // The sidebar is a fixed 13% of the width, whatever the scale.
        val sidebar = size.width * 0.13f
        // sidebar strip
        drawRoundRect(
            color = Color.White.copy(alpha = 0.07f),
            topLeft = Offset(0f, 0f),
            size = Size(sidebar, size.height),
            cornerRadius = corner,
        )
        // three dots stacked in the sidebar
        val bubble = size.height * 0.20f * scale
        // bubble is the app-tile size and grows with scale, and the gap between tiles is 38% of
        // it.
        val bgap = bubble * 0.38f
        // Three dots are stacked in the middle of the sidebar, 0.9 bubble apart.
        repeat(3) {
            drawCircle(
                color = Color.White.copy(alpha = 0.55f),
                radius = bubble * 0.26f,
                center = Offset(sidebar / 2f, pad + bubble * 0.4f + it * (bubble * 0.9f)),
            )
        }
        // app-bubble grid fills the rest
        val gridLeft = sidebar + pad
        val usable = size.width - gridLeft - pad
        // cols and rows count whole tiles that fit, with at least one of each. At 160 by 90 px and
        // scale 1, bubble is 18, the gap 6.84 and usable 121.2, so there are 5 cols and 3 rows; at
        // scale 1.2 bubble is 21.6, giving 4 cols and 2 rows, so a bigger scale shows fewer,
        // larger tiles.
        val cols = ((usable + bgap) / (bubble + bgap)).toInt().coerceAtLeast(1)
        val rows = ((size.height - pad * 2f + bgap) / (bubble + bgap)).toInt().coerceAtLeast(1)
        // i runs across the whole grid, so the colours continue from row to row instead of
        // restarting.
        var i = 0
        repeat(rows) { r ->
            repeat(cols) { c ->
                drawRoundRect(
                    color = MiniApps[i++ % MiniApps.size].copy(alpha = 0.85f),
                    topLeft = Offset(gridLeft + c * (bubble + bgap), pad + r * (bubble + bgap)),
                    size = Size(bubble, bubble),
                    cornerRadius = CornerRadius(bubble * 0.26f),
                )
            }
        }
    }
}

/**
 * Preview of the video quality level: a quantized staircase drawn on a mini frame,
 * finer as the level rises.
 */
@Composable
internal fun PicturePreview(level: Int) {
    val accent = Color(0xFF5BD6F0) // fixed, independent of theme

    Canvas(modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f)) {
        // Frame
        val rr = CornerRadius(size.minDimension * 0.1f)
        drawRoundRect(color = MiniScreen, cornerRadius = rr)
        drawRoundRect(
            color = Color.White.copy(alpha = 0.14f),
            cornerRadius = rr,
            style = Stroke(width = 1.dp.toPx()),
        )

        // ── Staircase: the cell pitch shrinks as the level rises ──
        val steps = 4 shl level // 4 steps, doubled per level
        // The step count is 4 shifted left by level, giving 4, 8 and 16 for levels 0, 1 and 2. The
        // path spans 80% of the width, and each step width, cell, is also the vertical snapping
        // size.
        val cell = size.width * 0.8f / steps
        val stroke = size.height * 0.07f
        val path =
            Path().apply {
                // steps + 1 points are placed, from x at 10% to x at 90% of the width.
                for (i in 0..steps) {
                    val t = i.toFloat() / steps
                    // Smoothstep turns t into an S-curve from 0 to 1, so y rises from 78% to 22%
                    // of the height.
                    val eased = t * t * (3f - 2f * t) // smoothstep
                    val y = size.height * (0.78f - eased * 0.56f)
                    // Snapping y down to a multiple of cell makes the curve a staircase. At level
                    // 0 on 160 by 90 px, cell is 32, so the start y of 70.2 becomes 64 and the end
                    // y of 19.8 becomes 0; higher levels have smaller cells and stay closer to the
                    // curve.
                    val qy = (y / cell).toInt() * cell // quantize to cell grid
                    val x = size.width * 0.1f + i * cell
                    if (i == 0) moveTo(x, qy) else lineTo(x, qy)
                }
            }
        // The stroke is 7% of the height. The dot's radius is 1.2 times the stroke, and it sits at
        // the x where the curve ends.
        drawPath(path = path, color = accent, style = Stroke(width = stroke))
        // Focus dot top-right
        drawCircle(color = Color(0xFF7EE2A8), radius = stroke * 1.2f, center = Offset(size.width * 0.9f, size.height * 0.22f))
    }
}

/**
 * Diagram of the driving side: a mini screen with a dock strip and a steering wheel,
 * both on the driver's side.
 */
@Composable
internal fun DrivingSidePreview(right: Boolean) {
    val road = MaterialTheme.colorScheme.onSurface
    val accent = MaterialTheme.colorScheme.primary

    Canvas(modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f)) {
        val w = size.width
        val h = size.height

        // Infotainment frame
        val hw = w * 0.5f
        // The screen is half the width and 42% of the height, centred horizontally and 10% from
        // the top.
        val hh = h * 0.42f
        val hx = (w - hw) / 2f
        val hy = h * 0.1f
        drawRoundRect(
            color = MiniScreen,
            topLeft = Offset(hx, hy),
            size = Size(hw, hh),
            cornerRadius = CornerRadius(hh * 0.14f),
        )
        // Dock strip on the driver's side edge
        val dockW = hw * 0.16f
        // The dock is 16% of the screen width, flush with the right edge for right-hand drive and
        // with the left edge otherwise.
        val dockX = if (right) hx + hw - dockW else hx
        drawRoundRect(
            color = accent.copy(alpha = 0.85f),
            topLeft = Offset(dockX, hy),
            size = Size(dockW, hh),
            cornerRadius = CornerRadius(hh * 0.14f),
        )

        // Road line
        drawLine(
            color = road.copy(alpha = 0.25f),
            start = Offset(0f, h * 0.62f),
            end = Offset(w, h * 0.62f),
            strokeWidth = 2.dp.toPx(),
        )

        // Steering wheel on the driver's side
        val cx = if (right) w * 0.8f else w * 0.2f
        // The wheel centre sits at 98% of the height and the radius is 30% of it, so most of the
        // circle would lie below the frame; clipRect trims it to the canvas.
        val cy = h * 0.98f
        val r = h * 0.3f
        clipRect(0f, 0f, w, h) {
            drawCircle(
                color = road.copy(alpha = 0.75f),
                radius = r,
                center = Offset(cx, cy),
                style = Stroke(width = h * 0.06f),
            )
            drawCircle(color = road.copy(alpha = 0.75f), radius = r * 0.22f, center = Offset(cx, cy))
        }
    }
}

/** One theme swatch preview. */
@Composable
private fun AppearancePreview(mode: ThemeMode) {
    // Background colours for the dark and light panels. Drawing is handed to
    // drawAppearancePreview, which also handles the split mode.
    val dark = Color(0xFF0C1016)
    val light = Color(0xFFE8EBEF)
    Canvas(modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f)) {
        drawAppearancePreview(this, mode, dark, light)
    }
}

/**
 * Draws the appearance preview for [mode]: a rounded panel with a title bar and a content block,
 * on the [light] or [dark] background, or both split by a slanted edge when following the system.
 */
private fun drawAppearancePreview(canvas: DrawScope, mode: ThemeMode, dark: Color, light: Color) {
        val radius = CornerRadius(canvas.size.minDimension * 0.1f)
        val frame = Color(0x33FFFFFF)
        // panel fills the whole canvas with bg, then draws a title bar 42% of the width and a
        // content block below it, both in fg at different alphas.
        fun panel(bg: Color, fg: Color) {
            canvas.drawRoundRect(bg, cornerRadius = radius)
            val pad = canvas.size.height * 0.14f
            val stroke = canvas.size.height * 0.1f
            canvas.drawRoundRect(fg.copy(alpha = 0.85f), Offset(pad, pad),
                Size(canvas.size.width * 0.42f, stroke), CornerRadius(stroke / 2))
            // The content block starts two bar heights below the top pad and fills the rest of the
            // width and height inside the padding.
            canvas.drawRoundRect(fg.copy(alpha = 0.10f), Offset(pad, pad + stroke * 2),
                Size(canvas.size.width - pad * 2, canvas.size.height - pad * 2 - 2 * stroke), CornerRadius(stroke))
        }
        when (mode) {
            ThemeMode.LIGHT -> panel(light, Color(0xFF0D1117))
            ThemeMode.DARK -> panel(dark, Color.White)
            ThemeMode.FOLLOW_SYSTEM -> {
                // Light panel on the left, dark panel clipped to the right of a slanted split.
                panel(light, Color(0xFF0D1117))
                // The shape runs from 62% of the width at the top to 38% at the bottom, which
                // gives the slanted edge.
                val darkArea = Path().apply {
                    moveTo(canvas.size.width * 0.62f, 0f)
                    lineTo(canvas.size.width, 0f)
                    lineTo(canvas.size.width, canvas.size.height)
                    lineTo(canvas.size.width * 0.38f, canvas.size.height)
                    close()
                }
                // Without the clip, the dark panel's full-canvas background would cover the light
                // panel; Intersect keeps it inside darkArea.
                canvas.withTransform({ clipPath(darkArea, clipOp = ClipOp.Intersect) }) {
                    panel(dark, Color.White)
                }
            }
        }
        // The outline is drawn last, so in split mode it lies over both halves.
        canvas.drawRoundRect(frame, cornerRadius = radius, style = Stroke(width = with(canvas) { 1.dp.toPx() }))
}

// Lays brand tiles out in rows sized to the available width.
@Composable
internal fun BrandGrid(
    gap: Dp,
    brands: List<CarBrand>,
    current: CarBrand?,
    onSelect: (CarBrand) -> Unit,
) {
    // Lays brand tiles out in rows sized to the available width, with tile widths shared equally.
    // Tiles narrower than the minimum width use a smaller title.
    BoxWithConstraints {
        // Adaptive: as many tiles as fit a 150dp (touch) / 250dp (car) column, between 2 and 5.
        val minTile = if (isCar()) 250.dp else 150.dp
        // The column count is clamped to 2 to 5, even when fewer minimum-width tiles fit. For
        // example, 400dp on a car with a 250dp minimum gives 1.57, which is raised to 2.
        val columns = (((maxWidth + gap) / (minTile + gap)).toInt()).coerceIn(2, 5)
        // This is the actual tile width after gaps. In that example (400dp minus one gap) / 2 is
        // below 250dp, so narrow is true and labels use titleSmall.
        val tileWidth = (maxWidth - gap * (columns - 1)) / columns
        // Tiles that end up narrower than the minimum use the narrow layout.
        val narrow = tileWidth < minTile
        Column(verticalArrangement = Arrangement.spacedBy(gap)) {
            brands.chunked(columns).forEach { row ->
                Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
                    row.forEach { brand ->
                        BrandTile(brand, brand == current, narrow, { onSelect(brand) }, Modifier.weight(1f).fillMaxHeight())
                    }
                    // Weighted spacers keep the tiles in a short last row at the same width as
                    // full rows.
                    repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}
@Composable
private fun BrandTile(
    brand: CarBrand,
    selected: Boolean,
    narrow: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    val scheme = MaterialTheme.colorScheme
    val car = isCar()
    // Car tiles are taller and rounder, 76dp minimum and 24dp corners, than touch tiles at 56dp
    // and 18dp. The radio role marks each tile as a one-of-many choice for accessibility.
    SelectableGlass(selected, onClick, modifier.heightIn(min = if (car) 76.dp else 56.dp), RoundedCornerShape(if (car) 24.dp else 18.dp), role = Role.RadioButton) {
        BrandTileContent(car = car, selected = selected, scheme = scheme, carBrand = brand, narrow = narrow)
    }
}

// A radio-style selectable tile: an optional preview or icon, the title with a check
// mark when selected, and an optional caption. Disabled presets are drawn dimmed.
@Composable
private fun <T> PresetTile(
    preset: Preset<T>,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    val cs = MaterialTheme.colorScheme
    // The card padding is larger on car layouts, 24dp against 16dp.
    val cardPad = if (isCar()) 24.dp else 16.dp
    // Disabled presets are drawn at 60% opacity, while PresetGrid drops their clicks.
    SelectableGlass(
        selected = selected,
        onClick = onClick,
        modifier = modifier.alpha(if (preset.enabled) 1f else 0.6f),
        role = Role.RadioButton,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(cardPad),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            val preview = preset.preview
            val icon = preset.icon
            // A preview takes precedence over an icon.
            if (preview != null) {
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.TopStart,
                ) { preview() }
            } else if (icon != null) {
                RowGlyph(
                    icon = icon,
                    tint = if (selected) cs.primary else cs.onSurface,
                )
            }
            // The gap under the graphic appears only when a preview or an icon was drawn.
            if (preview != null || icon != null) {
                Spacer(Modifier.height(if (isCar()) 18.dp else 12.dp))
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The title takes the remaining width, so the check mark stays at the end of the
                // row.
                Text(
                    preset.title,
                    style = MaterialTheme.typography.titleMedium,
                    color = cs.onSurface,
                    modifier = Modifier.weight(1f),
                )
                if (selected) {
                    Icon(
                        painterResource(R.drawable.carlink_ic_check_circle_filled),
                        contentDescription = null,
                        modifier = Modifier.size(CarLinkTokens.dimens.iconTertiary + 6.dp),
                        tint = cs.primary,
                    )
                }
            }
            // The caption, with its 4dp gap, is added only when the preset has one.
            preset.caption?.let {
                Spacer(Modifier.height(4.dp))
                Text(
                    it,
                    style = MaterialTheme.typography.bodySmall,
                    color = cs.onSurfaceVariant,
                )
            }
        }
    }
}

/** Body of the power sheet: what starting at boot needs (overlay permission, no battery limits). */
@Composable
fun PowerSheet(ui: SettingsUi, actions: SettingsActions, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // The battery exemption is read once when the sheet enters composition, and a null
    // PowerManager counts as not exempt. A change made in system settings shows only when the
    // sheet is composed again.
    val ignoring = remember { context.getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(context.packageName) == true }
    // The ok and missing texts are shared by both rows as their status values.
    val ok = stringResource(R.string.carlink_settings_autostart_ok)
    val missing = stringResource(R.string.carlink_settings_autostart_missing)
    SheetTitle(stringResource(R.string.carlink_settings_item_autostart), stringResource(R.string.carlink_settings_autostart_sub), false)
    GlassGroup {
        // The overlay row shows ok or missing from ui.overlayAllowed and opens the permission
        // screen without closing the sheet.
        LinkRow(stringResource(R.string.carlink_settings_autostart_permission), actions::openOverlayPermission, if (ui.overlayAllowed) ok else missing, R.drawable.carlink_ic_lock, true)
        GroupDivider()
        // When the app is already exempt, the row opens the battery optimization settings;
        // otherwise it requests the exemption. Either way the sheet closes.
        LinkRow(
            stringResource(R.string.carlink_settings_battery_unrestricted),
            { if (ignoring) SettingsClicks.openBatteryOptimizationSettings(context) else SettingsClicks.requestIgnoreBatteryOptimizations(context); onDismiss() },
            if (ignoring) ok else missing, R.drawable.carlink_ic_battery_saver, true,
        )
    }
}
