package com.privinor.core.connection

import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import com.evvelin.xcertplay.AirPlayPersistence
import com.evvelin.xcertplay.CarPlayBackgroundSession
import com.evvelin.xcertplay.CarPlayHostIntegration
import com.evvelin.xcertplay.CarPlayScreen
import com.evvelin.xcertplay.orchestration.CarPlayStatus
import com.evvelin.xcertplay.orchestration.CarPlayStatusBus
import com.evvelin.xcertplay.orchestration.WirelessStartupTimeline

/** [CarPlayEngineHooks] over the DiPlay engine's facade. */
internal class DiPlayEngineHooks(private val context: Context) : CarPlayEngineHooks {
    // The bus takes nullable statuses; each app listener gets a wrapper that drops the null.
    private val statusWrappers = HashMap<(CarPlayStatus) -> Unit, (CarPlayStatus?) -> Unit>()
    private var wifiLock: WifiManager.WifiLock? = null

    override fun addHostStateListener(listener: (CarPlayHostIntegration.HostState) -> Unit) = HostStates.add(listener)

    override fun removeHostStateListener(listener: (CarPlayHostIntegration.HostState) -> Unit) = HostStates.remove(listener)

    override fun addStatusListener(listener: (CarPlayStatus) -> Unit) {
        val wrapper: (CarPlayStatus?) -> Unit = { status -> if (status != null) listener(status) }
        synchronized(statusWrappers) { statusWrappers[listener] = wrapper }
        CarPlayStatusBus.addListener(wrapper)
    }

    override fun removeStatusListener(listener: (CarPlayStatus) -> Unit) {
        synchronized(statusWrappers) { statusWrappers.remove(listener) }?.let(CarPlayStatusBus::removeListener)
    }

    override fun setMilestoneListener(listener: ((WirelessStartupTimeline.Phase) -> Unit)?) {
        WirelessStartupTimeline.milestoneListener = listener
    }

    override fun hasSession(): Boolean = CarPlayHostIntegration.hasSession()

    override fun openHost(usbAttach: Intent?): Throwable? = runCatching {
        val intent = CarPlayScreen.intent(context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        usbAttach?.extras?.let(intent::putExtras)
        context.startActivity(intent)
    }.exceptionOrNull()

    override fun stopSession(completion: (() -> Unit)?) = CarPlayHostIntegration.stopSession { completion?.invoke() }

    override fun phoneLinked(address: String): Boolean =
        CarPlayBackgroundSession.active &&
            CarPlayHostIntegration.selectedPhoneAddress(context).equals(address, ignoreCase = true)

    override fun setWirelessEnabled(enabled: Boolean) = AirPlayPersistence.saveWirelessEnabled(context, enabled)

    override fun selectPhone(address: String, name: String) = CarPlayHostIntegration.selectPhone(context, address, name)

    @Suppress("DEPRECATION")
    override fun holdWifi(on: Boolean) {
        if (on && wifiLock == null) {
            val wifi = context.getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return
            wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "carlink-carplay").apply { acquire() }
        } else if (!on) {
            wifiLock?.takeIf { it.isHeld }?.release()
            wifiLock = null
        }
    }
}
