package com.privinor.app.ui.home

import org.robolectric.RuntimeEnvironment
import com.privinor.app.AppScreen
import com.privinor.app.ui.ConnectionPrefs
import com.privinor.core.core.Engine
import com.privinor.core.core.LinkNotice
import com.privinor.core.core.LinkNoticeKind
import com.privinor.core.core.LinkProblem
import com.privinor.core.core.LinkStage
import com.privinor.core.core.LinkState
import com.privinor.core.core.PhoneKind
import com.privinor.core.core.Transport
import com.privinor.core.settings.CarLinkPreferences
import androidx.activity.compose.setContent
import com.privinor.app.diagnostics.GitHubIssueReport
import com.privinor.app.ui.theme.CarLinkTheme
import com.privinor.app.ui.theme.ThemeMode
import com.privinor.app.ui.theme.UiProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-mdpi")
class HomeActionsTest {
    private val connected = LinkState(LinkStage.CONNECTED, Engine.CARPLAY, Transport.WIRELESS, "Mine")

    @Test
    fun actionRowsCallTheirActions() {
        val h = HomeHarness(homeUi(phones = listOf(pixel)))
        AppScreen.click("Connect")
        h.show(homeUi(connected, listOf(iphone)))
        AppScreen.click("Back to CarPlay")
        AppScreen.click("Disconnect")
        h.show(homeUi(LinkState(LinkStage.FAILED, Engine.CARPLAY, Transport.WIRELESS, "Mine", problem = LinkProblem.ENGINE), listOf(iphone)))
        AppScreen.click("Try again")
        h.show(homeUi(LinkState(LinkStage.FAILED, Engine.CARPLAY, Transport.USB, "Mine", problem = LinkProblem.USB), listOf(iphone)))
        AppScreen.click("Diagnostics")
        h.show(homeUi(LinkState(LinkStage.CONNECTING, Engine.CARPLAY, Transport.WIRELESS, "Mine", step = 3, notice = LinkNotice(LinkNoticeKind.NO_PICTURE))))
        AppScreen.click("Use direct video")
        // Paused auto-connect offers the resume; Android Auto on this screen needs it on, installed and able to run the car.
        h.show(homeUi(prefs = ConnectionPrefs(false, false, false, autoConnectPaused = true, androidAutoOnScreen = true, androidAutoInstalled = true, androidAutoCanRunCar = true)))
        AppScreen.click("Retrying automatically…")
        AppScreen.click("Android Auto on this screen")
        assertEquals(listOf("connect(Pixel)", "returnToProjection", "disconnect", "retry", "navigate(DIAGNOSTICS)", "turnOnDirectVideo", "resumeAutoConnect", "startSelf"), h.calls)
    }

    @Test
    fun wifiPasswordDialogRefusesAnEmptyPasswordAndSavesBothKinds() {
        val failed = { p: LinkProblem -> homeUi(LinkState(LinkStage.FAILED, Engine.CARPLAY, Transport.WIRELESS, "Mine", problem = p), listOf(iphone)) }
        val h = HomeHarness(failed(LinkProblem.SAME_WIFI_DETAILS_MISSING))
        AppScreen.click("Enter Wi-Fi details")
        AppScreen.type(0, "Home")
        AppScreen.click("Save to adapter")
        assertEquals(emptyList<String>(), h.calls)
        AppScreen.type(1, "secret123")
        AppScreen.click("Save to adapter")
        h.show(failed(LinkProblem.CAR_HOTSPOT_DETAILS_MISSING))
        AppScreen.click("Enter Wi-Fi details")
        AppScreen.type(0, "Car")
        AppScreen.type(1, "hotspot99")
        AppScreen.click("Save to adapter")
        AppScreen.click("Use Wi-Fi Direct")
        assertEquals(listOf("saveSameWifi(Home,secret123)", "saveCarHotspot(Car,hotspot99)", "setConnectionMethod(WIFI_DIRECT)"), h.calls)
    }

    @Test
    fun phonesSheetConnectsSwitchesSetsKindForgetsPinsAndAdds() {
        val unknown = pixel.copy(address = "AA:BB:CC:00:00:03", name = "Old", kind = PhoneKind.UNKNOWN)
        val h = HomeHarness(homeUi(phones = listOf(pixel, unknown)))
        AppScreen.click("Choose a phone")
        AppScreen.click("Pixel")
        AppScreen.click("Choose a phone")
        AppScreen.click("Old")
        AppScreen.click("Android phone")
        AppScreen.click("Choose a phone")
        AppScreen.click("Prefer this phone")
        AppScreen.click("Forget Pixel?")
        AppScreen.click("Forget")
        AppScreen.click("Add phone")
        assertEquals(pixel.address, CarLinkPreferences(RuntimeEnvironment.getApplication()).preferredPhone)
        // While CarPlay runs, another phone is switched to only after the prompt.
        h.show(homeUi(connected, listOf(iphone, pixel)))
        AppScreen.click("Choose a phone")
        AppScreen.click("Pixel")
        AppScreen.click("Switch")
        assertEquals(listOf("connect(Pixel)", "setPhoneKind(Old,ANDROID)", "connect(Old)", "forgetPhone(Pixel)", "pairPhone", "switchTo(Pixel)"), h.calls)
    }

    @Test
    fun reportAndBluetoothChoices() {
        val report = GitHubIssueReport.Report("t", LinkedHashMap(), "http://127.0.0.1/r", "http://127.0.0.1/s", "http://127.0.0.1/q", "log", emptyList(), 0)
        val h = HomeHarness(homeUi(LinkState(LinkStage.FAILED, Engine.CARPLAY, Transport.WIRELESS, "Mine", problem = LinkProblem.ENGINE), listOf(iphone)).copy(report = report))
        AppScreen.click("Report a problem")
        AppScreen.click("QR code for the report")
        assertTrue(AppScreen.texts().toString(), "Send from your phone" in AppScreen.texts())
        AppScreen.click("BLUETOOTH")
        // The chooser Home opens when a stereo module could carry Bluetooth instead.
        var picked: Boolean? = null
        h.activity.setContent { CarLinkTheme(UiProfile.HANDHELD, ThemeMode.DARK) { BluetoothSheet(false, { picked = it }, {}, {}) } }
        AppScreen.settle()
        AppScreen.click("This head unit")
        assertEquals(listOf("reportProblem", "chooseBluetooth"), h.calls)
        assertEquals(true, picked)
    }

    @Test
    fun networkSheetChangesTheMethod() {
        val h = HomeHarness(homeUi(phones = listOf(pixel)))
        AppScreen.click("NETWORK")
        AppScreen.click("Wi-Fi Direct")
        assertEquals(listOf("setConnectionMethod(WIFI_DIRECT)"), h.calls)
    }
}
