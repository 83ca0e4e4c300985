package com.evvelin.xcertplay.orchestration

import java.security.MessageDigest
import java.util.Locale

/**
 * Timing instrumentation for the wireless startup path. Lines are written to the injected
 * [sink]. Each milestone is marked once per timeline session; timings are offsets from the
 * session origin and from `start-session`.
 */
class WirelessStartupTimeline(
    private val nanoTime: () -> Long = { System.nanoTime() },
    private val sink: (String) -> Unit,
) {

  enum class Phase(val label: String) {
    CONTROLLER_START("controller-start"),
    MFI_READY("mfi-ready"),
    BRING_UP("bring-up"),
    RFCOMM_DIAL("rfcomm-dial"),
    HOTSPOT_READY("hotspot-ready"),
    LISTENER_READY("listener-ready"),
    BONJOUR_STARTED("bonjour-started"),
    RFCOMM_CONNECTED("rfcomm-connected"),
    IDENTIFIED("identified"),
    AUTHENTICATED("authenticated"),
    WIFI_CONFIG("wifi-config"),
    START_SESSION("start-session"),
    PEER_ASSOCIATED("peer-associated"),
    PEER_MDNS("peer-mdns"),
    TCP_ACCEPTED("tcp-accepted"),
    SESSION_ACTIVE("session-active"),
    FIRST_FRAME("first-frame"),
    FIRST_TCP_TIMEOUT("first-tcp-timeout"),
  }

  private val lock = Any()
  private val seen: MutableSet<Phase> = HashSet()
  private var originNanos: Long? = null
  private var startSessionNanos: Long? = null

  /** Starts a fresh timeline session. */
  fun restart() {
    synchronized(lock) {
      originNanos = nanoTime()
      // Clearing this stops session offsets from carrying over from the previous run.
      startSessionNanos = null
      seen.clear()
    }
  }

  /**
   * Marks [phase] once for the current timeline session. Returns the emitted line, or null when
   * the phase was already marked this session. The sink runs outside the timeline lock and the
   * milestone listener runs right after; failures in either are ignored.
   */
  fun mark(phase: Phase, detail: String = ""): String? {
    val line =
        synchronized(lock) {
          // A repeated phase returns before the clock is read, so earlier timings stay as they
          // were.
          if (!seen.add(phase)) {
            return null
          }
          val now = nanoTime()
          // If restart was never called, the first mark becomes the origin and reports start+0ms.
          val origin = originNanos ?: now.also { originNanos = it }
          if (phase == Phase.START_SESSION) {
            startSessionNanos = now
          }
          // Until START_SESSION is marked, lines show "session=n/a". START_SESSION itself shows
          // "session+0ms".
          val sinceStart = startSessionNanos?.let { "+${millis(now - it)}ms" } ?: "=n/a"
          buildString {
            append("WIRELESS_TIMING ").append(phase.label)
            append(" start+").append(millis(now - origin)).append("ms")
            append(" session").append(sinceStart)
            if (detail.isNotEmpty()) {
              append(' ').append(detail)
            }
          }
        }
    // The sink runs outside the lock, so a slow sink does not block other marks.
    runCatching { sink(line) }
    runCatching { milestoneListener?.invoke(phase) }
    return line
  }

  /** Maps an iAP2 progress message onto the matching milestone, when it is one of them. */
  fun onIap2Progress(message: String) {
    when {
      message.startsWith("iap2 identification accepted") -> mark(Phase.IDENTIFIED)
      message.startsWith("iap2 authentication accepted") -> mark(Phase.AUTHENTICATED)
      message.startsWith("iap2 tx=0x5703 accessory") -> mark(Phase.WIFI_CONFIG)
      message.startsWith("iap2 tx=0x4301") -> mark(Phase.START_SESSION)
    }
  }

  // Integer division truncates, so 1_999_999 ns reports as 1 ms.
  private fun millis(nanos: Long): Long = nanos / 1_000_000L

  companion object {
    /** Optional hook taking a Bluetooth address, meant to run before a Bluetooth dial. */
    @JvmStatic @Volatile var beforeBluetoothDial: ((String) -> Unit)? = null

    /** Optional hook invoked after every milestone that is marked. */
    @JvmStatic @Volatile var milestoneListener: ((Phase) -> Unit)? = null

    /**
     * Short hash of a Bluetooth device address for log correlation. A null, blank or placeholder
     * (02:00:00:00:00:00) address maps to "unknown".
     */
    @JvmStatic
    fun shortHash(address: String?): String {
      // Trimming and lowercasing make case or whitespace variants of one address hash the same.
      val normalized = address?.trim()?.lowercase(Locale.ROOT)
      if (normalized.isNullOrEmpty() || normalized == "02:00:00:00:00:00") {
        return "unknown"
      }
      val digest =
          MessageDigest.getInstance("SHA-256")
              .digest(normalized.toByteArray(Charsets.UTF_8))
      // Three digest bytes give six hex characters. The mask maps negative bytes to 0..255, so -1
      // prints as "ff".
      return digest.take(3).joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
  }
}
