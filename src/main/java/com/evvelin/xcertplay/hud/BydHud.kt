package com.evvelin.xcertplay.hud

import java.io.ByteArrayOutputStream

/** One route-guidance step as the HUD shows it. */
data class BydHudGuidance(
    val distanceMeters: Int,
    val maneuver: Int,
    val road: String,
    val arrivalEpochSeconds: Long? = null,
    val remainingSeconds: Long? = null,
    val remainingAtMillis: Long? = null,
)

/** Builds the HUD gateway's guidance payload: numbered fields of (id, 2-byte length, bytes). */
object BydHudPayload {
    fun guidance(distance: Int, maneuver: Int, icon: ByteArray, road: String, arrival: String): ByteArray {
        val out = ByteArrayOutputStream()
        fun field(id: Int, bytes: ByteArray) {
            out.write(id)
            out.write(bytes.size shr 8 and 0xff)
            out.write(bytes.size and 0xff)
            out.write(bytes)
        }
        field(1, distance.toString().toByteArray())
        field(2, byteArrayOf(maneuver.toByte()))
        field(3, icon)
        field(4, road.toByteArray())
        field(26, arrival.toByteArray())
        return out.toByteArray()
    }
}

object BydHudProtocol {
    /** The gateway answers 0 for an accepted event. */
    fun eventAccepted(result: Int): Boolean = result == 0
}

/** A BYD ambient light reading: the values that identify what the lamps show. */
object BydAmbientLightPolicy {
    data class Snapshot(val on: Boolean, val color: Int, val brightness: Int, val mode: Int)
}

/** Reads the app_process worker's reply: the last line before "done" (or the last line). */
object BydAmbientLightWorkerProtocol {
    fun reply(output: String?): String? =
        output?.lineSequence()?.map { it.trim() }?.filter { it.isNotEmpty() && it != "done" }?.lastOrNull()
}

/** One way to switch BYD's car music rhythm mode. */
interface BydCarMusicRhythmCall {
    fun supported(context: android.content.Context): Boolean
    fun start(context: android.content.Context): Boolean
    fun stop(context: android.content.Context)

    /** Only the ADB helper can send band frames. */
    fun sendBands(context: android.content.Context, bands: IntArray): Boolean = false
}
