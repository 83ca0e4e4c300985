package com.evtavan.openheadunit

import android.bluetooth.BluetoothManager
import com.evtavan.openheadunit.aap.AapService
import com.evtavan.openheadunit.connection.NativeAaHandshakeManager
import com.evtavan.openheadunit.utils.Settings
import com.privinor.core.connection.aa.AaProtocol
import java.io.DataInputStream
import java.io.DataOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WirelessHandshakeTest {
    private val session = AaTestSession()

    @After
    fun tearDown() = session.stop()

    @Test
    fun aPhoneOverBluetoothGetsTheHotspotAndItsConnectStatusEndsTheHandshake() {
        val app = session.app
        Settings(app).prefs.edit().putStringSet("connection-modes", setOf("wifi"))
            .putString("hotspot-ssid", "CarLink-5G").putString("hotspot-password", "drive-safe").apply()
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        session.command(AaProtocol.COMMAND_START_WIRELESS) { putExtra(AaProtocol.EXTRA_ADDRESS, PHONE) }
        session.serviceStarted() // the poke that opens the Bluetooth listener
        val manager = AapService::class.java.getDeclaredField("nativeAa").apply { isAccessible = true }.get(session.service.get()) as NativeAaHandshakeManager
        session.await("the AA listener") { manager.aaServerSocket != null }

        val socket = shadowOf(manager.aaServerSocket).deviceConnected(adapter.getRemoteDevice(PHONE))
        val fromUnit = DataInputStream(shadowOf(socket).outputStreamSink)
        val toUnit = DataOutputStream(shadowOf(socket).inputStreamFeeder)
        fun read(): Pair<Int, String> {
            val length = fromUnit.readUnsignedShort()
            return fromUnit.readUnsignedShort() to String(ByteArray(length).also(fromUnit::readFully))
        }
        fun send(type: Int, text: String) {
            toUnit.writeShort(text.length)
            toUnit.writeShort(type)
            toUnit.writeBytes(text)
            toUnit.flush()
        }
        assertEquals(NativeAaHandshakeManager.WIFI_START_REQUEST, read().first)
        send(NativeAaHandshakeManager.WIFI_INFO_REQUEST, "")
        assertEquals(NativeAaHandshakeManager.WIFI_INFO_RESPONSE to "ssid=CarLink-5G;password=drive-safe;bssid=", read())
        // The phone's start response comes before its connect status.
        send(7, "type=7;status=0")
        send(6, "type=6;status=0")
        val statuses = { session.broadcasts().filter { it.getStringExtra(AaProtocol.EXTRA_KIND) == "PHONE_WIFI_STATUS" }.map { it.getStringExtra(AaProtocol.EXTRA_DETAIL) } }
        session.await("the phone's Wi-Fi status") { statuses().isNotEmpty() }
        assertEquals(listOf("type=6;status=0"), statuses())
    }

    private companion object {
        const val PHONE = "00:11:22:33:44:55"
    }
}
