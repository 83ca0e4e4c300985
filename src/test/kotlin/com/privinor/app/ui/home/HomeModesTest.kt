package com.privinor.app.ui.home

import com.privinor.app.AppScreen
import com.privinor.app.ui.ConnectionPrefs
import com.privinor.core.connection.DeviceEnvironment
import com.privinor.core.core.Engine
import com.privinor.core.core.LinkProblem
import com.privinor.core.core.LinkStage
import com.privinor.core.core.LinkState
import com.privinor.core.core.Transport
import com.privinor.core.detect.BluetoothAvailability
import com.privinor.core.detect.StereoBluetooth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-mdpi")
class HomeModesTest {
    private fun shows(text: String) = assertTrue("'$text' not in ${AppScreen.texts()}", AppScreen.texts().any { text in it })

    @Test
    fun eachModeShowsItsCopy() {
        val h = HomeHarness(homeUi())
        shows("Ready")
        h.show(homeUi(phones = listOf(pixel)))
        shows("Waiting for Pixel")
        h.show(homeUi(LinkState(LinkStage.CONNECTING, Engine.ANDROID_AUTO, Transport.USB, "Pixel", step = 2), listOf(pixel)))
        shows("Starting Android Auto")
        h.show(homeUi(LinkState(LinkStage.CONNECTING, Engine.CARPLAY, Transport.WIRELESS, "Mine", step = 1, detail = "phone_not_answering")))
        shows("is not answering")
        h.show(homeUi(permissionsNeeded = true))
        shows("Permissions needed")
        h.show(homeUi(bluetooth = BluetoothAvailability.OFF))
        shows("Bluetooth is off")
        // A stereo module that blocks wireless for both engines leaves only the cable.
        val module = StereoBluetooth.entries.first { s -> Engine.entries.all { DeviceEnvironment.wirelessBlocked(s, false, it) } }
        h.show(homeUi().copy(stereo = module))
        shows("Cable only")
    }

    @Test
    fun connectedShowsElapsedTimeOnTheElapsedClock() {
        HomeHarness(homeUi(LinkState(LinkStage.CONNECTED, Engine.CARPLAY, Transport.WIRELESS, "Mine"), listOf(iphone), connectedFor = 65_000))
        shows("CarPlay is on")
        assertTrue(AppScreen.texts().toString(), AppScreen.texts().any { Regex("^01:0[5-9]$").matches(it) })
    }

    @Test
    fun failedShowsFailureCopyAndItsOneTapFix() {
        val h = HomeHarness(homeUi(LinkState(LinkStage.FAILED, Engine.ANDROID_AUTO, Transport.WIRELESS, "Pixel", problem = LinkProblem.BLUETOOTH_OFF), listOf(pixel)))
        shows("Bluetooth is off")
        AppScreen.click("Turn on")
        assertEquals(listOf("fix(BLUETOOTH_OFF)"), h.calls)
    }

    @Test
    fun failureCopyCoversEveryProblem() {
        // Every core problem has its own title/body pair (no fallback to the engine error).
        val engine = failureCopyRes(LinkProblem.ENGINE)
        val pairs = LinkProblem.entries.map(::failureCopyRes)
        assertEquals(pairs.size, pairs.toSet().size)
        assertEquals(engine, failureCopyRes(null))
    }
}
