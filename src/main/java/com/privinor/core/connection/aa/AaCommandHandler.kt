package com.privinor.core.connection.aa

import android.hardware.usb.UsbDevice
import android.util.Log
import com.privinor.core.settings.VehicleProfile

/**
 * Carries out the Android Auto start, stop, poke and USB commands against the engine through
 * [AaEngineAccess]. The start path is chosen by [WirelessStartPolicy] and leftover Wi-Fi Direct
 * groups are judged by [LeftoverGroupPolicy]; this class only calls them and drives the engine.
 */
class AaCommandHandler(
    private val engine: AaEngineAccess,
    private val monitor: AaEngineMonitor,
    private val emit: (kind: String, detail: String?) -> Unit,
    private val ack: (token: Long, serviceStopped: Boolean, groupTeardownClean: Boolean?) -> Unit,
    private val report: () -> Unit,
) {
    /** Set once this handler has driven an accessory switch, so an accessory seen at a later USB start is not
     *  reset again. */
    private var switchedHere = false

    fun startWireless(address: String?, profile: VehicleProfile) {
        engine.keepGroupOnStop = false
        engine.usbOnlySession = false
        engine.claimHiddenBottomStrip = profile == VehicleProfile.BYD_DILINK
        // Earlier poke targets are kept when no address is given.
        address?.let { engine.pokeTargets = it }

        val decision =
            WirelessStartPolicy.decide(
                engine.isServiceRunning,
                engine.isBusy,
                monitor.p2pOwnedByOther,
                monitor.armedWith,
                engine.wirelessConfig(),
            )
        val phone = address != null
        Log.i("CarLink-AA2", "wireless start decision=$decision phone=$phone")
        emit("CARLINK_START_DECISION", "decision=$decision")

        when (decision) {
            // Returns before arming or poking, so an active session is left as it is.
            WirelessStartDecision.ALREADY_ACTIVE -> {
                report()
                return
            }
            WirelessStartDecision.RESTART -> {
                // A restart goes on even if the old service outlived SERVICE_STOP_MILLIS.
                if (!stopService()) Log.w("CarLink-AA2", "AapService did not stop within ${SERVICE_STOP_MILLIS}ms; starting anyway")
                clearCarPlayLeftover()
            }
            WirelessStartDecision.START -> clearCarPlayLeftover()
            // ARM and REARM keep any leftover group for the engine.
            WirelessStartDecision.ARM, WirelessStartDecision.REARM -> Unit
        }

        // Arm before starting the engine, so a connection that comes up at once is monitored.
        // REARM uses the scan start action.
        monitor.armed(engine.wirelessConfig())
        val action =
            if (decision == WirelessStartDecision.REARM) {
                "com.example.openheadunit.ACTION_START_WIRELESS_SCAN"
            } else {
                "com.example.openheadunit.ACTION_START_WIRELESS"
            }
        if (!start(action)) {
            monitor.reset()
            emit("CARLINK_START_REFUSED", "action=$action")
            return
        }

        // The poke is sent only after the start was accepted, and its own result is not checked.
        if (address != null) start("com.example.openheadunit.ACTION_NATIVE_AA_POKE", address)
        report()
    }

    fun startSelf(profile: VehicleProfile) {
        engine.keepGroupOnStop = false
        engine.usbOnlySession = true
        engine.claimHiddenBottomStrip = profile == VehicleProfile.BYD_DILINK
        if (!start("com.example.openheadunit.ACTION_START_SELF_MODE")) emit("CARLINK_START_REFUSED", "action=com.example.openheadunit.ACTION_START_SELF_MODE")
        report()
    }

    fun poke(address: String) {
        // A poke is skipped while the service is down or the engine is busy.
        if (!engine.isServiceRunning || engine.isBusy) return
        start("com.example.openheadunit.ACTION_NATIVE_AA_POKE", address)
    }

    fun startUsb(attached: UsbDevice?, address: String?, profile: VehicleProfile) {
        // A newly attached device takes precedence over an accessory already present.
        var device = attached ?: engine.accessoryDevice()
        engine.keepGroupOnStop = false
        engine.usbOnlySession = true
        engine.claimHiddenBottomStrip = profile == VehicleProfile.BYD_DILINK
        address?.let { engine.pokeTargets = it }

        // The reset path runs only while switchedHere is false. Once this handler has switched a
        // phone, an accessory seen at a later start goes to the ACTION_CHECK_USB path instead of
        // being reset again.
        if (device != null && engine.isAccessory(device) && !switchedHere) {
            // The phone is already an accessory at start: reset its USB link and switch it afresh.
            Log.i("CarLink-AA2", "phone already an accessory at start; resetting its USB link first")
            // resetUsb runs here, inside the message, and may block for several hundred
            // milliseconds.
            emit("CARLINK_AOA_RESWITCH", "result=reset=${resetUsb(device)};device=${engine.deviceName(device)}")
            // The start uses a null action. The wait result is ignored, and the flow goes on
            // either way.
            if (!engine.isServiceRunning) {
                if (!start(null)) {
                    emit("CARLINK_START_REFUSED", "action=start")
                    return
                }
                waitUntil(SERVICE_START_MILLIS) { engine.isServiceRunning }
            }
            report()
            switchAfterReset()
            return
        } else if (device != null && !engine.isAccessory(device)) {
            if (!engine.isServiceRunning) {
                if (!start(null)) {
                    emit("CARLINK_START_REFUSED", "action=start")
                    return
                }
                waitUntil(SERVICE_START_MILLIS) { engine.isServiceRunning }
            }
            report()
            // Without permission yet, let the device handle settle before switching or asking for it.
            val first = engine.currentDevice(device) ?: device
            if (engine.hasUsbPermission(first)) {
                switchToAccessory(first)
            } else {
                val current = settle(first)
                if (engine.hasUsbPermission(current)) switchToAccessory(current) else engine.requestUsbPermission(current)
            }
            return
        }

        if (!start("com.example.openheadunit.ACTION_CHECK_USB")) emit("CARLINK_START_REFUSED", "action=com.example.openheadunit.ACTION_CHECK_USB")
        report()

        // Runs only when a device was seen at start. The engine gets STALE_ACCESSORY_MILLIS (3000
        // ms) to turn busy; if it stays idle, the link is reset and switched once more, and
        // CARLINK_AOA_STALE is reported only after a second idle window.
        if (device != null && !waitUntil(STALE_ACCESSORY_MILLIS) { engine.isBusy }) {
            Log.i("CarLink-AA2", "accessory phone silent; resetting its USB link")
            reswitchStaleAccessory()
            if (!waitUntil(STALE_ACCESSORY_MILLIS) { engine.isBusy }) {
                emit("CARLINK_AOA_STALE", "device=${engine.deviceName(device)}")
            }
        }
    }

    /** Waits, at most [SETTLE_MAX_MILLIS], until the phone's device handle has stayed unchanged for
     *  [SETTLE_STABLE_MILLIS], and returns the latest handle. */
    private fun settle(device: UsbDevice): UsbDevice {
        var current = engine.currentDevice(device) ?: device
        var stableSince = engine.now()
        val deadline = engine.now() + SETTLE_MAX_MILLIS
        // The loop ends once the handle has held for 600 ms, or at the 2000 ms cap. For example, a
        // change seen at 400 ms restarts the clock, so the call returns near 1000 ms, rounded up
        // to the 200 ms poll.
        while (engine.now() < deadline && engine.now() - stableSince < SETTLE_STABLE_MILLIS) {
            engine.sleep(POLL_MILLIS)
            val next = engine.currentDevice(current)
            // A change in either name counts as a new handle. A null re-read keeps the current
            // handle.
            if (next != null && (engine.deviceName(next) != engine.deviceName(current) || next.deviceName != current.deviceName)) {
                current = next
                stableSince = engine.now()
            }
        }
        return current
    }

    /** Resets the USB link of a phone that is an accessory but silent, unless the engine is busy, and then
     *  switches it again once it comes back. */
    fun reswitchStaleAccessory() {
        val device = engine.accessoryDevice()
        val result =
            when {
                device == null -> "no-accessory"
                // A busy engine is left alone, with no reset.
                engine.isBusy -> "busy"
                else -> "reset=${resetUsb(device)}"
            }
        Log.i("CarLink-AA2", "stale accessory re-switch result=$result")
        emit("CARLINK_AOA_RESWITCH", "result=$result" + (device?.let { ";device=${engine.deviceName(it)}" } ?: ""))
        // The result is "reset=true" or "reset=false", so the phone is looked for again even when
        // every reset try failed. Only "no-accessory" and "busy" skip it.
        if (result.startsWith("reset=")) switchAfterReset()
    }

    /** Tries the USB reset up to [RESET_TRIES] times, pausing [RESET_RETRY_MILLIS] between tries. */
    private fun resetUsb(device: UsbDevice): Boolean {
        repeat(RESET_TRIES) { attempt ->
            val target = engine.currentDevice(device) ?: device
            if (engine.resetUsb(target)) return true
            // No pause follows the last try, so four tries add at most 3 × 250 = 750 ms of pauses.
            if (attempt < RESET_TRIES - 1) Thread.sleep(RESET_RETRY_MILLIS)
        }
        return false
    }

    /** After a USB reset the phone comes back either as a plain Android phone or as an accessory. Waits the
     *  shorter window for a plain phone, then the longer one for either, and then switches the phone or asks
     *  for permission. */
    private fun switchAfterReset() {
        waitUntil(RESET_RETURN_MILLIS) { engine.plainAndroidPhone() != null }
        // If an accessory is already back after the short wait, the long REATTACH_MILLIS wait is
        // skipped. Otherwise it waits up to 10 000 ms more, for 12 000 ms in all.
        if (engine.accessoryDevice() == null && engine.plainAndroidPhone() == null) {
            waitUntil(REATTACH_MILLIS) { engine.plainAndroidPhone() != null || engine.accessoryDevice() != null }
        }
        // A plain phone is preferred over an accessory when both are present.
        val next = engine.plainAndroidPhone() ?: engine.accessoryDevice()
        if (next == null) {
            Log.w("CarLink-AA2", "the phone did not come back after the USB reset")
            return
        }
        Log.i("CarLink-AA2", "after the USB reset: " + if (engine.isAccessory(next)) "still an accessory; new handshake" else "plain phone; switching")
        if (engine.hasUsbPermission(next)) switchToAccessory(next) else engine.requestUsbPermission(next)
    }

    fun onUsbPermission(device: UsbDevice?, granted: Boolean) {
        when {
            device == null -> emit("CARLINK_USB_DEVICE_MISSING", null)
            granted -> {
                val current = engine.currentDevice(device) ?: device
                switchToAccessory(current)
            }
            else -> emit("USB_PERMISSION_DENIED", "device=${engine.deviceName(device)}")
        }
    }

    private fun switchToAccessory(device: UsbDevice) {
        // Set before any outcome, even a failed switch, so later USB starts do not reset this
        // phone's accessory again.
        switchedHere = true
        if (engine.isAccessory(device)) {
            start("com.example.openheadunit.ACTION_CHECK_USB")
            return
        }
        var result = engine.switchToAccessory(device)
        Log.i("CarLink-AA2", "AOA switch result=$result")
        // If the re-read handle is null, result stays false and the failure is reported against
        // the original device. A lost permission leads to a permission request and returns without
        // reporting a failure.
        if (!result) {
            // The first switch failed: wait, re-read the device and retry once before reporting.
            engine.sleep(RETRY_SWITCH_MILLIS)
            val retried = engine.currentDevice(device)
            if (retried != null) {
                when {
                    engine.isAccessory(retried) -> {
                        start("com.example.openheadunit.ACTION_CHECK_USB")
                        return
                    }
                    !engine.hasUsbPermission(retried) -> {
                        engine.requestUsbPermission(retried)
                        return
                    }
                    else -> {
                        result = engine.switchToAccessory(retried)
                        Log.i("CarLink-AA2", "AOA switch retry result=$result")
                    }
                }
            }
        }
        if (!result) emit("CARLINK_AOA_SWITCH_FAILED", "device=${engine.deviceName(device)}")
    }

    fun stop(token: Long, keepGroup: Boolean = false) {
        engine.keepGroupOnStop = keepGroup
        val wasRunning = engine.isServiceRunning
        // A service that was not running counts as stopped.
        val serviceStopped = !wasRunning || stopService()
        // Android Auto's leftover group is released unless this is a keep-group stop.
        val groupTeardownClean = if (keepGroup) null else releaseAndroidAutoGroup(wasRunning)
        // These resets and monitor.reset() run even when the service did not stop in time.
        engine.resetStaticBssid()
        engine.claimHiddenBottomStrip = false
        engine.usbOnlySession = false
        monitor.reset()
        Log.i("CarLink-AA2", "stop done serviceStopped=$serviceStopped groupReleased=$groupTeardownClean keepGroup=$keepGroup")
        ack(token, serviceStopped, groupTeardownClean)
        report()
    }

    // ---------- Internals ----------

    /** Starts the engine with [action]. When the service is not running and CarLink is not in front, CarLink
     *  is brought to the front first and the start waits up to [FRONT_MILLIS] for it to get there.
     */
    private fun start(action: String?, mac: String? = null): Boolean {
        // CarLink is brought to the front only for a cold start. The start is attempted even if it
        // never reaches the front.
        if (!engine.isServiceRunning && !engine.inFront()) {
            engine.bringToFront()
            val front = waitUntil(FRONT_MILLIS) { engine.inFront() }
            Log.i("CarLink-AA2", "CarLink brought to the front for the engine start: inFront=$front")
            emit("CARLINK_BROUGHT_TO_FRONT", "inFront=$front")
        }
        return engine.startService(action, mac)
    }

    /** Asks the service to stop and waits up to [SERVICE_STOP_MILLIS] for it to stop. Returns whether it did.
     */
    private fun stopService(): Boolean {
        engine.startService("com.example.openheadunit.aap.action.STOP_SERVICE")
        return waitUntil(SERVICE_STOP_MILLIS) { !engine.isServiceRunning }
    }

    /** True when [LeftoverGroupPolicy] judges this group to be Android Auto's own.
     */
    private fun isAndroidAutoGroupOurs(reading: P2pGroupReading): Boolean =
        LeftoverGroupPolicy.isAndroidAutoGroup(reading.name, reading.isOwner, engine.keptGroupName(), engine.recordedGroupName())

    /** Removes Android Auto's Wi-Fi Direct group left after the engine stopped.
     *
     *  With [waitForEngine], first waits up to [GROUP_RELEASE_MILLIS] for the group to go away on its own.
     *
     *  Returns true once no Android Auto group remains, false when one was removed but remains, and
     *  null when the group could not be read.
     */
    private fun releaseAndroidAutoGroup(waitForEngine: Boolean): Boolean? {
        var reading = engine.currentGroup()
        if (waitForEngine) {
            val deadline = engine.now() + GROUP_RELEASE_MILLIS
            // An unreadable reading ends the wait early and leads to a null result.
            while (reading.known && isAndroidAutoGroupOurs(reading) && engine.now() < deadline) {
                engine.sleep(POLL_MILLIS)
                reading = engine.currentGroup()
            }
        }
        if (!reading.known) return null
        if (!isAndroidAutoGroupOurs(reading)) return true
        Log.i("CarLink-AA2", "removing Android Auto's group ${reading.name} left after the engine stopped")
        engine.removeGroup()
        // The group is read again after removal, because removeGroup gives no result here.
        reading = engine.currentGroup()
        return if (reading.known) !isAndroidAutoGroupOurs(reading) else null
    }

    /** Clears a leftover Wi-Fi Direct group before Android Auto's engine starts, as [LeftoverGroupPolicy]
     *  decides: CarPlay's group or another CarLink install's group is removed, others are left.
     */
    private fun clearCarPlayLeftover() {
        val reading = engine.currentGroup()
        when (LeftoverGroupPolicy.decide(reading.name, reading.isOwner, engine.keptGroupName(), engine.recordedGroupName())) {
            LeftoverGroupAction.REMOVE_CARPLAY_GROUP -> {
                Log.i("CarLink-AA2", "removing CarPlay's leftover Wi-Fi Direct group ${reading.name}")
                engine.removeGroup()
            }
            LeftoverGroupAction.REMOVE_OTHER_INSTALL -> {
                Log.i("CarLink-AA2", "removing another CarLink install's leftover Wi-Fi Direct group ${reading.name}")
                engine.removeGroup()
            }
            LeftoverGroupAction.LEAVE_FOR_ENGINE -> {
            }
            LeftoverGroupAction.LEAVE_FOREIGN -> Log.w("CarLink-AA2", "a Wi-Fi Direct group not owned by CarLink is up (${reading.name}); leaving it")
            LeftoverGroupAction.NONE -> Unit
        }
    }

    /** Polls [condition] every [POLL_MILLIS] until it holds or [timeoutMillis] elapses. Returns whether it held.
     */
    private fun waitUntil(
        timeoutMillis: Long,
        condition: () -> Boolean,
    ): Boolean {
        val deadline = engine.now() + timeoutMillis
        // The condition is checked before the deadline, so one that already holds returns true
        // without sleeping. One more check runs after the sleep that crosses the deadline.
        while (!condition()) {
            if (engine.now() >= deadline) return false
            engine.sleep(POLL_MILLIS)
        }
        return true
    }

    companion object {
        /** How long a stop waits for the service to be gone.
         */
        const val SERVICE_STOP_MILLIS = 6000L

        /** How long a start waits for CarLink to reach the front after bringing it there.
         */
        const val FRONT_MILLIS = 3000L

        /** How long a stop waits for Android Auto's group to go away on its own before removing it.
         */
        const val GROUP_RELEASE_MILLIS = 4000L

        /** How long a USB start waits for the service to be running after starting it.
         */
        const val SERVICE_START_MILLIS = 3000L

        /** How long a USB start waits for the engine to be busy before treating the accessory as stale. */
        const val STALE_ACCESSORY_MILLIS = 3000L

        /** The longer window for the phone to come back, as a plain phone or an accessory, after a USB reset.
         */
        const val REATTACH_MILLIS = 10_000L

        /** The short window for a plain phone to come back after a USB reset. */
        const val RESET_RETURN_MILLIS = 2_000L

        /** The longest time to wait for the phone's device handle to settle before switching. */
        const val SETTLE_MAX_MILLIS = 2_000L

        /** How long the phone's device handle must stay unchanged to count as settled. */
        const val SETTLE_STABLE_MILLIS = 600L

        /** The pause before retrying a failed accessory switch. */
        const val RETRY_SWITCH_MILLIS = 700L

        /** Attempts to reset a stale accessory, and the pause between them. */
        const val RESET_TRIES = 4
        const val RESET_RETRY_MILLIS = 250L

        /**
         * Poll interval shared by every wait, the settle loop and the group-release loop.
         */
        const val POLL_MILLIS = 200L
        private const val TAG = "CarLink-AA2"
    }
}
