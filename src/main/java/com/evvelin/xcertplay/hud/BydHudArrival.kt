/*
 * Decides whether the arrival-time feature applies by exact match of the device build fingerprint,
 * and turns guidance timing into a clock-time string for the HUD. payloadFor works out the arrival
 * text only when the caller enables it. The payload itself gets an empty string when there is no
 * text. The returned arrival field keeps the difference: null means the feature was off, and an
 * empty string means no usable time was available.
 */
package com.evvelin.xcertplay.hud

import android.os.Build
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object BydHudArrival {
    const val DENZA_N9_FINGERPRINT =
        "BYD-AUTO/IVI/IVI:13/TP1A.220624.014/eng.build20260705.011226:user/release-keys"
    const val DENZA_N9_V19_FINGERPRINT =
        "BYD-AUTO/IVI/IVI:13/TP1A.220624.014/eng.build20260902.221210:user/release-keys"
    val DENZA_N9_FINGERPRINTS = setOf(
        DENZA_N9_FINGERPRINT,
        DENZA_N9_V19_FINGERPRINT,
    )
    const val TEMPLATE = "%s"

    /**
     * Only exact string matches count, so any other build string returns false.
     */
    internal fun enabled(fingerprint: String = Build.FINGERPRINT): Boolean =
        fingerprint in DENZA_N9_FINGERPRINTS

    internal fun text(
        nowMillis: Long,
        arrivalEpochSeconds: Long?,
        remainingSeconds: Long?,
        zone: TimeZone,
        use24Hour: Boolean,
        remainingAtMillis: Long? = null,
    ): String {
        // A positive absolute epoch wins, and zero counts as missing. Otherwise the remaining
        // seconds are added to when they were measured, or to now if that is unknown: for example,
        // 1,000,000 ms plus 90 s gives 1,090,000 ms.
        val arrivalMillis = when {
            arrivalEpochSeconds != null && arrivalEpochSeconds > 0 -> arrivalEpochSeconds * 1000L
            remainingSeconds != null && remainingSeconds >= 0 ->
                (remainingAtMillis ?: nowMillis) + remainingSeconds * 1000L
            else -> return ""
        }
        // The 12-hour pattern has no AM/PM marker or leading zero, so 14:05 shows as "2:05".
        val pattern = if (use24Hour) "HH:mm" else "h:mm"
        val time = SimpleDateFormat(pattern, Locale.US).apply { timeZone = zone }
            .format(Date(arrivalMillis))
        return TEMPLATE.format(Locale.US, time)
    }

    internal fun payloadFor(
        guidance: BydHudGuidance,
        icon: ByteArray,
        arrivalEnabled: Boolean,
        nowMillis: Long,
        zone: TimeZone,
        use24Hour: Boolean,
    ): BydHudOutgoing {
        // This is null, not empty, so the returned object can show that the feature was disabled.
        val arrival = if (arrivalEnabled) {
            text(
                nowMillis,
                guidance.arrivalEpochSeconds,
                guidance.remainingSeconds,
                zone,
                use24Hour,
                guidance.remainingAtMillis,
            )
        } else {
            null
        }
        return BydHudOutgoing(
            payload = BydHudPayload.guidance(
                guidance.distanceMeters,
                guidance.maneuver,
                icon,
                guidance.road,
                arrival.orEmpty(),
            ),
            arrival = arrival,
        )
    }
}
