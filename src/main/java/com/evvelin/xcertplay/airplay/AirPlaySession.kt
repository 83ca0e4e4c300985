/*
 * Holds stateless helpers used during session setup and teardown: choosing features to enable,
 * reading stream types from teardown bodies, finding a corner-mask image in nested data, and
 * picking a media bind address. The asMap, string and long helpers coerce loosely typed request
 * values to null or an empty string rather than throwing.
 */
package com.evvelin.xcertplay.airplay

import java.io.Closeable
import java.net.Inet4Address
import java.net.InetAddress
import java.net.UnknownHostException

const val MAIN_BUFFERED_FEATURE = "mainBuffered"

fun findIphoneCornerMask(value: Any?, depth: Int = 0): ByteArray? {
    // The search is depth-first and stops more than six levels below the root. Within a map, its
    // own topLeftCornerMask key is checked before its children, and the first ByteArray found
    // wins.
    if (depth > 6) return null
    when (value) {
        is Map<*, *> -> {
            (value["topLeftCornerMask"] as? ByteArray)?.let { return it }
            value.values.forEach { child ->
                findIphoneCornerMask(child, depth + 1)?.let { return it }
            }
        }
        is List<*> -> value.forEach { child ->
            findIphoneCornerMask(child, depth + 1)?.let { return it }
        }
    }
    return null
}

fun setupEnabledFeatures(
    config: AirPlayConfig,
    proposed: List<*>?,
): List<String> = buildList {
    if (config.hevc) {
        add("hevc")
    }
    add("iAPChannel")
    add("viewAreas")
    if (config.cluster != null) {
        add("altScreen")
    }
    // These optional features are added only when the config allows them and the peer listed them
    // in proposed. A null proposed list enables none of them.
    if (config.main.useIphoneCornerMask && proposed.orEmpty().contains("cornerMasks")) {
        add("cornerMasks")
    }
    if (config.videoInCar && proposed.orEmpty().contains("videoPlayback")) {
        add("videoPlayback")
    }
    if (config.bufferedAudioOutputEnabled && proposed.orEmpty().contains(MAIN_BUFFERED_FEATURE)) {
        add(MAIN_BUFFERED_FEATURE)
    }
}

fun teardownStreamTypes(body: Any?): List<Int>? {
    val entries = (body as? Map<*, *>)?.get("streams") as? List<*> ?: return null
    val typed = entries.mapNotNull { entry ->
        val stream = entry as? Map<*, *> ?: return@mapNotNull null
        val type = (stream["type"] as? Number)?.toInt() ?: return@mapNotNull null
        type to (stream["streamID"] as? Number)?.toLong()
    }
    // The result is null when there is no streams list or no entry has a numeric type. After the
    // filter below, the list can still be empty.
    if (typed.isEmpty()) return null
    // Type 130 teardowns that name a stream id other than 1 are not reported.
    return typed
        .filterNot { (type, streamId) -> type == 130 && streamId != null && streamId != 1L }
        .map { (type, _) -> type }
}

fun safeClose(closeable: Closeable?) {
    try {
        closeable?.close()
    } catch (_: Exception) {
    }
}

internal fun ByteArray.toHex(): String = joinToString(separator = "") { byte ->
    "%02x".format(byte.toInt() and 0xff)
}

internal fun asMap(value: Any?): Map<String, Any?>? =
    (value as? Map<*, *>)?.entries?.associate { it.key.toString() to it.value }

internal fun string(value: Any?): String = value as? String ?: ""

internal fun long(value: Any?): Long? = (value as? Number)?.toLong()

@Throws(UnknownHostException::class)
fun mediaBindAddress(local: InetAddress?, ipv4Only: Boolean): InetAddress =
    if (local != null && ipv4Only && local is Inet4Address) {
        local
    } else {
        // The IPv6 wildcard is used whenever local is absent or not IPv4, or when ipv4Only is
        // false.
        InetAddress.getByName("::")
    }
