package com.evtavan.openheadunit.connection

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Serves one HFP SLC on [socket] for [holdMs], then cancels it.
 */
internal suspend fun NativeAaHandshakeManager.holdPoke(device: BluetoothDevice, socket: BluetoothSocket, holdMs: Long, profile: String) = coroutineScope {
	// A child of coroutineScope, so this function returns only after the leg has finished.
	val offer = launch(CoroutineName("NativeAa-HfpSlc-${device.address}")) {
		serveHfp(socket, "$profile poke to ${device.address}", profile, true, false)
	}
	try {
		delay(holdMs)
	} finally {
		// In finally so the leg is cancelled even when the delay is cancelled.
		offer.cancel() // hang up the leg
	}
}
