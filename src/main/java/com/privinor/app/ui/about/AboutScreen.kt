package com.privinor.app.ui.about

import android.text.format.DateUtils
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privinor.app.R
import com.privinor.app.diagnostics.AppInfo
import com.privinor.app.ui.components.CarSheet
import com.privinor.app.ui.components.CreditItem
import com.privinor.app.ui.components.QrPanel
import com.privinor.app.ui.premium.RoundGlassIconButton
import com.privinor.app.ui.settings.GlassGroup
import com.privinor.app.ui.settings.GroupDivider
import com.privinor.app.ui.settings.LinkRow
import com.privinor.app.ui.settings.SettingsRow
import com.privinor.app.ui.settings.SwitchRow
import com.privinor.app.ui.settings.rowPadding
import com.privinor.app.ui.theme.CarLinkTokens
import com.privinor.app.update.UpdateState
import com.privinor.app.update.Updates

/** About: versions, engines, device facts, source codes, updates, licences and credits. */
@Composable
fun AboutScreen(back: () -> Unit) {
    val ctx = LocalContext.current
    val facts = remember {
        val (w, h) = AppInfo.screenPixels(ctx)
        AboutFacts(
            AppInfo.versionName, AppInfo.versionCode, AppInfo.carPlayEngineVersion, AppInfo.androidAutoEngineVersion,
            AppInfo.manufacturer, AppInfo.model, AppInfo.androidRelease, "$w×$h",
        )
    }
    val updater = remember { Updates.get(ctx) }
    val state by updater.state.collectAsStateWithLifecycle()
    val autoCheck by updater.autoCheck.collectAsStateWithLifecycle()
    val lastCheck by updater.lastCheck.collectAsStateWithLifecycle()
    val testVersions by updater.testVersions.collectAsStateWithLifecycle()
    val actions = remember(updater) {
        object : AboutUpdateActions {
            override fun checkNow() = updater.checkNow()
            override fun setAutoCheck(enabled: Boolean) = updater.setAutoCheck(enabled)
            override fun setTestVersions(enabled: Boolean) = updater.setTestVersions(enabled)
        }
    }
    AboutContent(
        facts,
        back,
        AboutUpdatesUi(updater.supported, state, autoCheck, lastCheck, testVersions = testVersions),
        actions,
    )
}

@Composable
fun AboutContent(
    facts: AboutFacts,
    onBack: () -> Unit,
    updates: AboutUpdatesUi? = null,
    updateActions: AboutUpdateActions = NoUpdateActions,
) {
    val ctx = LocalContext.current
    var sheet by remember { mutableStateOf(AboutSheet.NONE) }
    // The asset of the full licence text on screen, if any.
    var fullText by remember { mutableStateOf<Pair<String, String>?>(null) }
    val s = ComposableSingletonsAboutScreenKt
    Column(
        Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = CarLinkTokens.dimens.gutter, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(CarLinkTokens.dimens.gutter),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            RoundGlassIconButton(R.drawable.carlink_ic_arrow_back, stringResource(R.string.carlink_back), onBack)
            Spacer(Modifier.width(16.dp))
            Text(stringResource(R.string.carlink_about_title), style = MaterialTheme.typography.headlineMedium)
        }
        GlassGroup {
            SettingsRow(
                stringResource(R.string.carlink_about_version_value),
                description = stringResource(R.string.carlink_about_tagline),
                value = "${facts.versionName} (${facts.versionCode})",
            )
        }
        GlassGroup(title = s.enginesHeader) {
            SettingsRow(stringResource(R.string.carlink_about_carplay_engine), value = facts.carPlayEngine)
            GroupDivider()
            SettingsRow(stringResource(R.string.carlink_about_aa_engine), value = facts.androidAutoEngine)
        }
        GlassGroup(title = s.deviceHeader) {
            SettingsRow(stringResource(R.string.carlink_about_device_name), value = "${facts.manufacturer} ${facts.model}", description = facts.screen)
            GroupDivider()
            SettingsRow(stringResource(R.string.carlink_about_device_system), value = "Android ${facts.androidRelease}")
        }
        GlassGroup(title = s.sourceHeader) {
            Column(Modifier.padding(rowPadding)) {
                Text(stringResource(R.string.carlink_about_source_body), color = MaterialTheme.colorScheme.onSurfaceVariant)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                    QrPanel(stringResource(R.string.carlink_about_qr_carplay), AppInfo.CARPLAY_ENGINE_SOURCE, 160.dp)
                    QrPanel(stringResource(R.string.carlink_about_qr_aa), AppInfo.ANDROID_AUTO_ENGINE_SOURCE, 160.dp)
                }
            }
        }
        if (updates != null) {
            GlassGroup(title = s.updatesHeader) {
                if (!updates.supported) {
                    SettingsRow(stringResource(R.string.carlink_about_updates_unsupported))
                    return@GlassGroup
                }
                LinkRow(stringResource(R.string.carlink_about_check_updates), updateActions::checkNow, detail = updateStatus(updates))
                GroupDivider()
                SwitchRow(
                    stringResource(R.string.carlink_about_auto_updates),
                    updates.autoCheck,
                    updateActions::setAutoCheck,
                    detail = stringResource(R.string.carlink_about_auto_updates_body),
                )
                GroupDivider()
                SwitchRow(
                    stringResource(R.string.carlink_about_test_versions),
                    updates.testVersions,
                    updateActions::setTestVersions,
                    detail = stringResource(R.string.carlink_about_test_versions_body),
                )
            }
        }
        GlassGroup(title = s.openSourceHeader) {
            LinkRow(stringResource(R.string.carlink_about_licenses), { sheet = AboutSheet.LICENSES }, detail = stringResource(R.string.carlink_about_licenses_body))
            GroupDivider()
            LinkRow(stringResource(R.string.carlink_about_credits), { sheet = AboutSheet.CREDITS }, detail = stringResource(R.string.carlink_about_credits_body))
        }
        GlassGroup(title = s.legalHeader, content = s.legalNotes)
    }

    when (sheet) {
        AboutSheet.NONE -> Unit
        AboutSheet.CREDITS -> CarSheet(stringResource(R.string.carlink_about_credits), { sheet = AboutSheet.NONE }, content = s.creditsContent)
        AboutSheet.LICENSES -> CarSheet(stringResource(R.string.carlink_about_licenses), { sheet = AboutSheet.NONE }) {
            Text(stringResource(R.string.carlink_about_licenses_intro))
            LICENCES.forEach { (name, body) -> CreditItem(stringResource(name), stringResource(body)) }
            s.fullTextsHeader()
            listOf(
                R.string.carlink_about_read_gpl to AppInfo.GPL_ASSET,
                R.string.carlink_about_read_agpl to AppInfo.AGPL_ASSET,
                R.string.carlink_about_read_bydmate to AppInfo.BYDMATE_ASSET,
            ).forEach { (label, asset) ->
                val title = stringResource(label)
                LinkRow(title, { fullText = title to asset })
            }
        }
    }
    fullText?.let { (title, asset) ->
        val paragraphs = remember(asset) { AppInfo.readAsset(ctx, asset)?.let(AppInfo::paragraphs) }
        CarSheet(title, { fullText = null }) {
            if (paragraphs == null) Text(stringResource(R.string.carlink_about_text_unavailable))
            paragraphs?.forEach { Text(it, Modifier.padding(vertical = 6.dp), style = MaterialTheme.typography.bodyMedium) }
        }
    }
}

/** The state line under "Check for updates". */
@Composable
private fun updateStatus(ui: AboutUpdatesUi): String = when (ui.state) {
    UpdateState.Checking -> stringResource(R.string.carlink_about_updates_checking)
    UpdateState.UpToDate -> stringResource(R.string.carlink_about_updates_up_to_date)
    is UpdateState.CheckFailed -> stringResource(
        if (ui.state.rateLimited) R.string.carlink_about_updates_rate_limited
        else R.string.carlink_about_updates_failed,
    )
    UpdateState.Idle -> when {
        ui.lastCheck <= 0 -> stringResource(R.string.carlink_about_updates_never)
        ui.now - ui.lastCheck < DateUtils.MINUTE_IN_MILLIS -> stringResource(R.string.carlink_about_updates_just_now)
        else -> stringResource(R.string.carlink_about_updates_last_checked) + " " +
            DateUtils.getRelativeTimeSpanString(ui.lastCheck, ui.now, DateUtils.MINUTE_IN_MILLIS)
    }
    else -> stringResource(R.string.carlink_about_updates_available)
}

/** Credits sheet body: the projects CarLink builds on. */
@Composable
fun CreditsContent() {
    Text(stringResource(R.string.carlink_about_credits_body), color = MaterialTheme.colorScheme.onSurfaceVariant)
    listOf(
        R.string.carlink_about_lic_diplay_name to R.string.carlink_about_credit_diplay,
        R.string.carlink_about_credit_openheadunit_name to R.string.carlink_about_credit_openheadunit,
        R.string.carlink_about_credit_headunit_name to R.string.carlink_about_credit_headunit,
        R.string.carlink_about_lic_diauto_name to R.string.carlink_about_credit_diauto,
        R.string.carlink_about_credit_bydmate_name to R.string.carlink_about_credit_bydmate,
        R.string.carlink_about_credit_symbols_name to R.string.carlink_about_credit_symbols,
    ).forEach { (name, body) -> CreditItem(stringResource(name), stringResource(body)) }
}

private val LICENCES = listOf(
    R.string.carlink_about_lic_diplay_name to R.string.carlink_about_lic_diplay,
    R.string.carlink_about_lic_diauto_name to R.string.carlink_about_lic_diauto,
    R.string.carlink_about_lic_bydmate_name to R.string.carlink_about_lic_bydmate,
    R.string.carlink_about_lic_apache_name to R.string.carlink_about_lic_apache,
    R.string.carlink_about_lic_bc_name to R.string.carlink_about_lic_bc,
    R.string.carlink_about_lic_ffmpeg_name to R.string.carlink_about_lic_ffmpeg,
    R.string.carlink_about_lic_glide_name to R.string.carlink_about_lic_glide,
    R.string.carlink_about_lic_libusb_name to R.string.carlink_about_lic_libusb,
    R.string.carlink_about_lic_protobuf_name to R.string.carlink_about_lic_protobuf,
    R.string.carlink_about_lic_slf4j_name to R.string.carlink_about_lic_slf4j,
    R.string.carlink_about_lic_speex_name to R.string.carlink_about_lic_speex,
)

internal val previewFacts = AboutFacts("1.0.54-j8", 10054, "0.2.22", "0.3.12", "FYT", "UIS7862", "10", "1280×720")
