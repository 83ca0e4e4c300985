/*
 * Enables TCP keepalive on a socket and, from API 26, tightens probing so that a dead peer is
 * detected within about 20 seconds. The descriptor comes from reflection before API 29 and from
 * ParcelFileDescriptor from API 29; then tune sets the options. Any failure goes to the diagnostic
 * callback and is not thrown.
 */
package com.evvelin.xcertplay.network

import android.os.Build
import android.os.ParcelFileDescriptor
import android.system.Os
import android.system.OsConstants
import java.io.FileDescriptor
import java.net.Socket

internal object TcpLiveness {
    /**
     * Linux option numbers for keepalive idle time, probe interval and probe count, passed
     * straight to setsockoptInt.
     */
    private const val TCP_KEEPIDLE = 4
    private const val TCP_KEEPINTVL = 5
    private const val TCP_KEEPCNT = 6

    fun configure(socket: Socket, diagnostic: (String) -> Unit) {
        socket.keepAlive = true
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            diagnostic("TCP peer health tuning unavailable: API ${Build.VERSION.SDK_INT}")
            return
        }
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Older releases expose the descriptor only through the hidden socket accessor.
                val descriptor = socket.javaClass.getMethod("getFileDescriptor\$").invoke(socket)
                tune(descriptor as FileDescriptor)
            } else {
                // fromSocket holds a duplicate of the socket's descriptor, so use closes only that
                // copy after tuning.
                ParcelFileDescriptor.fromSocket(socket).use { pfd -> tune(pfd.fileDescriptor) }
            }
            diagnostic(
                "TCP peer health enabled idle=10s interval=3s count=3 deadline=20000ms; no video-idle timeout"
            )
        } catch (e: Exception) {
            // keepAlive, set above, stays on even when tuning fails.
            diagnostic("TCP peer health tuning unavailable: ${e.javaClass.simpleName}")
        }
    }

    private fun tune(fd: FileDescriptor) {
        // After 10 s idle, three probes 3 s apart give up after about 10 + 3×3 = 19 s.
        // TCP_USER_TIMEOUT caps unacknowledged sent data at 20000 ms.
        Os.setsockoptInt(fd, OsConstants.IPPROTO_TCP, TCP_KEEPIDLE, 10)
        Os.setsockoptInt(fd, OsConstants.IPPROTO_TCP, TCP_KEEPINTVL, 3)
        Os.setsockoptInt(fd, OsConstants.IPPROTO_TCP, TCP_KEEPCNT, 3)
        Os.setsockoptInt(
            fd,
            OsConstants.IPPROTO_TCP,
            OsConstants.TCP_USER_TIMEOUT,
            20000
        )
    }
}
