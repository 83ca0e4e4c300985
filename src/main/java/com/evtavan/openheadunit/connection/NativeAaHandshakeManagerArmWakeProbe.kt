package com.evtavan.openheadunit.connection

import android.bluetooth.BluetoothDevice
import com.evtavan.openheadunit.aap.NativeAaWakeDamagePolicy
import com.evtavan.openheadunit.utils.AppLog
import com.evtavan.openheadunit.utils.BluetoothHelper
import kotlinx.coroutines.delay

/**
 * Waits [window] after a wake and records whether that wake cost this unit its hands-free link.
 * A wake counts as safe when the phone came in over Android Auto (the accept count moved past
 * [acceptedBefore]) or the hands-free link to [device] came back; an unreportable link leaves
 * the verdict unmeasured.
 */
internal suspend fun NativeAaHandshakeManager.armWakeProbe(device: BluetoothDevice, window: Long, acceptedBefore: Int) {
    delay(window)
    // null when the unit does not report its hands-free link state
    val returned = when (BluetoothHelper.handsFreeLinkState(context)) {
        null -> null
        false -> false
        // With the hands-free link up, only an explicit false for this device counts as not
        // returned; an unknown device state counts as back.
        true -> BluetoothHelper.deviceConnectionState(device) != false
    }
    // A changed accept count means the phone came in over Android Auto during the window.
    val measured = NativeAaWakeDamagePolicy.verdictFrom(returned, aaAcceptCount != acceptedBefore)
    // Returning here leaves any previously stored verdict and arming count untouched.
    if (!NativeAaWakeDamagePolicy.recordable(measured)) {
        AppLog.i("NativeAA: this unit would not say whether its hands-free link came back after the wake, so whether a wake costs it the link stays unmeasured.")
        return
    }
    settings.nativeAaWakeDamageVerdict = measured.ordinal
    // Any recorded verdict restarts the count of armings without a session.
    settings.nativeAaWakeArmingsWithoutSession = 0
    if (measured == NativeAaWakeDamagePolicy.Verdict.SAFE) {
        AppLog.i("NativeAA: the wake either brought the phone in or the hands-free link came back within ${window / 1000L}s, so waking over it costs this unit a blip and will keep being used.")
    } else {
        AppLog.w("NativeAA: the hands-free link is still down ${window / 1000L}s after the wake and the phone did not start Android Auto. On this unit a wake costs the link, so it will not be used again until 5 starts have gone by without a session — the phone has to raise the Bluetooth event itself.")
    }
}
