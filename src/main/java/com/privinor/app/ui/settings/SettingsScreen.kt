package com.privinor.app.ui.settings

import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privinor.app.BuildConfig
import com.privinor.app.R
import com.privinor.app.diagnostics.SystemScreens
import com.privinor.app.ui.CarLinkViewModel
import com.privinor.app.ui.Route
import com.privinor.app.ui.components.engineName
import com.privinor.app.ui.theme.CarLinkTokens
import com.privinor.app.ui.theme.RenderingMode
import com.privinor.app.ui.theme.ThemeMode
import com.privinor.app.ui.theme.UiProfileMode
import com.privinor.core.core.LinkStage
import com.privinor.core.detect.PairedPhone
import com.privinor.core.detect.StereoBluetooth
import com.privinor.core.settings.AdvancedSetting
import com.privinor.core.settings.AdvancedSettings
import com.privinor.core.settings.CarBrand
import com.privinor.core.settings.EngineAccess
import com.privinor.core.settings.SettingsCategory
import com.privinor.core.settings.UnifiedSettings
import com.privinor.core.settings.VehicleProfile
import com.privinor.core.settings.WifiDetails
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Settings screen: a rail of categories, the chosen category's page, the one open sheet
 * and the backup/restore flow (Storage Access Framework). Every change goes through the view
 * model, which saves it and tells the session.
 */
@Composable
fun SettingsScreen(
    vm: CarLinkViewModel,
    back: () -> Unit,
    navigate: (Route) -> Unit,
    start: SettingsCategory?,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val unified by vm.unified.collectAsStateWithLifecycle()
    val connection by vm.connection.collectAsStateWithLifecycle()
    val display by vm.display.collectAsStateWithLifecycle()
    val vehicle by vm.vehicle.collectAsStateWithLifecycle()
    val network by vm.network.collectAsStateWithLifecycle()
    val stereo by vm.stereoBluetooth.collectAsStateWithLifecycle()
    val link by vm.link.collectAsStateWithLifecycle()
    val home by vm.home.collectAsStateWithLifecycle()

    val access = remember { EngineAccess(context.applicationContext) }
    // Null until the engines' values are read, so advanced rows show their loading state.
    val engineValues = remember { mutableStateOf<Map<String, String>?>(null) }
    val reloadEngine: suspend () -> Unit = {
        engineValues.value = withContext(Dispatchers.IO) { runCatching { readEngineValues(access) }.getOrDefault(emptyMap()) }
    }
    LaunchedEffect(access) { reloadEngine() }
    // Re-read on every resume: the permission may have been granted in the system screen.
    var overlayAllowed by remember { mutableStateOf(true) }
    LifecycleResumeEffect(Unit) {
        overlayAllowed = Settings.canDrawOverlays(context)
        onPauseOrDispose {}
    }

    var category by rememberSaveable(start) { mutableStateOf(start ?: SettingsCategory.CONNECTION) }
    var sheet by rememberSaveable { mutableStateOf<String?>(null) }
    var versionTaps by rememberSaveable { mutableIntStateOf(0) }
    var askPasswords by remember { mutableStateOf(false) }
    val withPasswords = remember { mutableStateOf(false) }
    var pendingRestore by remember { mutableStateOf<SettingsBackup.Backup?>(null) }
    var restoreError by remember { mutableStateOf<Throwable?>(null) }
    val toast: (Int) -> Unit = { Toast.makeText(context, it, Toast.LENGTH_LONG).show() }

    val saveLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) scope.launch { saveBackupAndToast(toast, context, vehicle.brand, access, uri, withPasswords) }
    }
    val openLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            scope.launch {
                // A parsed backup is only held pending until the user confirms it.
                withContext(Dispatchers.IO) { runCatching { SettingsBackup.parse(readSmallText(context, uri)) } }
                    .onSuccess { pendingRestore = it }
                    .onFailure { restoreError = it }
            }
        }
    }

    val ui = SettingsUi(
        unified = unified,
        connection = connection,
        display = display,
        joinedWifi = network?.joinedSsid,
        isByd = vehicle.profile == VehicleProfile.BYD_DILINK,
        versionName = BuildConfig.VERSION_NAME,
        advancedValues = engineValues.value,
        overlayAllowed = overlayAllowed,
        carBrand = vehicle.brand,
        detectedBrand = vehicle.detected,
        stereoBluetoothExternal = stereo?.classification?.blocksWireless == true,
        stereoBluetoothFyt = stereo?.classification == StereoBluetooth.FYT_MODULE,
        liveEngine = link.engine?.let { engineName(it) },
        phones = home.phones,
    )

    val actions = remember(vm, access) {
        object : SettingsActions {
            override fun update(change: (UnifiedSettings) -> UnifiedSettings) = vm.updateSettings(change)
            override fun setAutoConnectBluetooth(on: Boolean) = vm.setAutoConnectBluetooth(on)
            override fun setAutoConnectUsb(on: Boolean) = vm.setAutoConnectUsb(on)
            override fun setStartOnBoot(on: Boolean) = vm.setStartOnBoot(on)
            override fun setFloatingSwitcher(on: Boolean) = vm.setFloatingSwitcher(on)
            override fun setAndroidAutoOnScreen(on: Boolean) = vm.setAndroidAutoOnScreen(on)
            override fun setWirelessOnExternalBluetooth(on: Boolean) = vm.setWirelessOnExternalBluetooth(on)
            override fun setRootMode(on: Boolean) = vm.setRootMode(on)
            override fun setAutoCarHotspot(on: Boolean) = vm.setAutoCarHotspot(on)
            override fun openOverlayPermission() = SystemScreens.openOverlaySettings(context)
            override fun resumeAutoConnect() = vm.resumeAutoConnect()
            override fun setThemeMode(mode: ThemeMode) = vm.setThemeMode(mode)
            override fun setUiProfileMode(mode: UiProfileMode) = vm.setUiProfileMode(mode)
            override fun setInterfaceScale(scale: Float) = vm.setInterfaceScale(scale)
            override fun setRenderingMode(mode: RenderingMode) = vm.setRenderingMode(mode)
            override fun setAdvanced(setting: AdvancedSetting, value: String) {
                scope.launch {
                    withContext(Dispatchers.IO) { runCatching { writeEngineValue(access, setting, value) } }
                    reloadEngine()
                }
            }
            override fun openBluetoothSettings() { vm.openBluetoothSettings() }
            override fun openAppSettings() { vm.openAppSettings() }
            override fun setCarBrand(brand: CarBrand) = vm.setCarBrand(brand)
            override fun navigate(route: Route) = navigate(route)
            override fun returnToProjection() = vm.returnToProjection()
            override suspend fun readCarHotspot(): WifiDetails? = vm.readCarHotspot()
            override suspend fun readSavedWifiPassword(ssid: String): String? = vm.readSavedWifiPassword(ssid)
            override fun saveCarHotspot(details: WifiDetails) = vm.saveCarHotspot(details)
            override fun forgetAndRepair(phone: PairedPhone) = vm.forgetAndRepair(phone)
            override fun backupSettings() { askPasswords = true }
            override fun restoreSettings() = openLauncher.launch(arrayOf("application/json", "text/plain", "application/octet-stream"))
        }
    }
    val onVersionTap: () -> Unit = {
        versionTaps++
        if (versionTaps >= LAB_TAPS && !unified.labUnlocked) {
            actions.update { it.copy(labUnlocked = true) }
            versionTaps = 0
        }
    }

    val gutter = CarLinkTokens.dimens.gutter
    Row(Modifier.fillMaxSize().padding(gutter)) {
        Column(
            modifier = Modifier.width(if (isCar()) 360.dp else 240.dp).fillMaxHeight().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(CarLinkTokens.dimens.targetGap),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                RoundGlassButton(R.drawable.carlink_ic_arrow_back, stringResource(R.string.carlink_settings_back), back)
                Spacer(Modifier.width(gutter / 2))
                Text(stringResource(R.string.carlink_settings_title), style = MaterialTheme.typography.headlineSmall)
            }
            if (link.stage == LinkStage.CONNECTED && link.engine != null) {
                RailTile(
                    stringResource(R.string.carlink_home_return, engineName(link.engine!!)),
                    R.drawable.carlink_ic_arrow_forward, false, actions::returnToProjection,
                )
            }
            categoryOrder.forEach { c ->
                RailTile(stringResource(c.title), if (c == category) c.selectedIcon else c.icon, c == category, { category = c })
            }
            AdvancedPill(unified.showAdvanced) { on -> actions.update { it.copy(showAdvanced = on) } }
        }
        Spacer(Modifier.width(gutter))
        CategoryPage(
            category, ui, actions, { sheet = it }, versionTaps, onVersionTap,
            Modifier.weight(1f).verticalScroll(rememberScrollState()),
        )
    }

    SettingsSheetHost(sheet, ui, actions) { sheet = null }
    if (askPasswords) {
        BackupPasswordsDialog(
            onChoose = {
                askPasswords = false
                withPasswords.value = it
                saveLauncher.launch("carlink-settings.json")
            },
            onDismiss = { askPasswords = false },
        )
    }
    pendingRestore?.let { backup ->
        RestoreConfirmDialog(
            backup,
            onConfirm = {
                pendingRestore = null
                vm.restoreSettings(backup)
                scope.launch {
                    withContext(Dispatchers.IO) {
                        // Ids matching no known setting are skipped, and a failed write doesn't stop the rest.
                        backup.advanced.forEach { (id, v) ->
                            AdvancedSettings.all.firstOrNull { it.id == id }?.let { runCatching { writeEngineValue(access, it, v) } }
                        }
                    }
                    reloadEngine()
                    toast(R.string.carlink_restore_done)
                }
            },
            onDismiss = { pendingRestore = null },
        )
    }
    restoreError?.let { RestoreErrorDialog(it.message) { restoreError = null } }
}
