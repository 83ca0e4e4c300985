package com.evvelin.xcertplay

import android.bluetooth.BluetoothManager
import android.content.Intent
import android.widget.TextView
import com.evvelin.xcertplay.orchestration.CarPlayStatus
import com.evvelin.xcertplay.orchestration.CarPlayStatusBus
import com.evvelin.xcertplay.transport.IphoneStandIn
import com.privinor.core.connection.SessionState
import com.privinor.core.core.PhoneKind
import com.privinor.core.settings.ConnectionMethod
import com.privinor.core.settings.UnifiedSettings
import com.privinor.core.settings.UnifiedSettingsStore
import com.privinor.core.settings.WifiDetails
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WirelessCarPlayTest {
    private val bench = CarPlayBench()
    private val address = "AA:BB:CC:DD:EE:01"
    private val seen = CopyOnWriteArrayList<CarPlayStatus>()

    init {
        UnifiedSettingsStore(bench.app).save(
            UnifiedSettings(connectionMethod = ConnectionMethod.CAR_HOTSPOT, carHotspot = WifiDetails("Car AP", "password1")),
        )
        val adapter = bench.app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(adapter.getRemoteDevice(address)))
        CarPlayStatusBus.addListener { status -> status?.let(seen::add) }
        // The car's hotspot is on.
        bench.app.sendStickyBroadcast(Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 13))
    }

    @After
    fun tearDown() = bench.close()

    @Test
    fun aPairedIphoneJoinsTheCarHotspotAndStops() {
        val phone = bench.phone(IphoneStandIn(bluetoothAddress = address))
        bench.sessions.connect(address, PhoneKind.IPHONE, "iPhone")
        bench.await("the iPhone on the car's network") { phone.connected }
        phone.showFirstFrame()
        bench.await("the session to connect") { (bench.sessions.state.value as? SessionState.Active)?.phase == SessionState.Phase.Connected }
        assertTrue(seen.any { it is CarPlayStatus.HotspotReady } && CarPlayStatus.RunningWireless in seen)
        bench.sessions.disconnect()
        bench.await("CarPlay to stop") { !phone.connected && !CarPlayHostIntegration.hasSession() }
    }

    @Test
    fun anIphoneThatDoesNotAnswerShowsItsHelp() {
        bench.phone(IphoneStandIn(bluetoothAddress = address, answers = false))
        bench.sessions.connect(address, PhoneKind.IPHONE, "iPhone")
        val help = bench.app.getString(com.evvelin.xcertplay.host.R.string.connection_help_bluetooth)
        bench.await("the Bluetooth help on the CarPlay screen") {
            bench.screens.any { s -> s.get().window.decorView.walkTexts().contains(help) }
        }
        bench.await("the attempt to fail") { bench.sessions.state.value !is SessionState.Active }
    }
}
