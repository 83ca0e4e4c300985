package com.evtavan.openheadunit.connection

import com.evtavan.openheadunit.utils.AppLog
import java.io.DataInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive

/**
 * The dedicated reader: reads frames off the socket and hands each one to [inbound].
 *
 * A dead socket throws out of the read; the channel closes on the way out, so a receiver
 * blocked on [inbound] is released as well.
 */
internal suspend fun NativeAaHandshakeManager.readInbound(
    scope: CoroutineScope,
    inbound: Channel<NativeAaHandshakeManager.ProtobufMessage>,
    input: DataInputStream
) {
    try {
        // Loops until the scope is cancelled or a read throws, so it only ends through the catch.
        while (scope.isActive) inbound.send(readProtobuf(input))
    } catch (e: Exception) {
        AppLog.d("NativeAA: Bluetooth reader ended: ${e.message}")
    } finally {
        // Closing in finally also covers cancellation, so a receiver on inbound never waits
        // forever.
        inbound.close()
    }
}
