package com.privinor.core.connection

import android.app.ActivityManager
import android.content.Context
import android.hardware.display.DisplayManager
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.os.SystemClock
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display
import java.io.File

/**
 * Decoder capabilities and device signals, cached per process.
 *
 * Probes are non-invasive and self-contained so a failure here falls back to defaults:
 *  - [h264]/[h265]: decoder discovery + adequacy via MediaCodecInfo.
 *  - [signals]: GLES version, RAM/low-RAM flags, CPU count/ABIs/max freq, memory class.
 *    CPU frequency is read via direct file access.
 *
 * [read] caches its result and re-probes when the panel size changes.
 */
data class DeviceCapabilities(
  val panel: VideoSize,
  val signals: DeviceSignals,
  val h264: DecoderInfo?,
  val h265: DecoderInfo?,
) {
  /**
   * False when no decoder of that type was found.
   */
  val hardwareH264: Boolean get() = h264?.hardware == true
  val hardwareHevc: Boolean get() = h265?.hardware == true

  companion object {
    private const val TAG = "CarLink-Capabilities"

    @Volatile private var cache: DeviceCapabilities? = null

    /** Device signals, probed once and reused until invalidated. */
    @Volatile private var signalsCache: DeviceSignals? = null

    fun signals(context: Context): DeviceSignals {
      // Kept separately from the panel cache; trimCaches does not clear it, only invalidateSignals
      // does.
      signalsCache?.let { return it }
      val am = context.applicationContext.getSystemService(ActivityManager::class.java)
      val mem = ActivityManager.MemoryInfo()
      runCatching { am?.getMemoryInfo(mem) }
      // If getMemoryInfo failed, totalMem keeps its default of 0, so ramMb is 0.
      val ramMb = mem.totalMem / (1024 * 1024)
      val lowRam = runCatching { am?.isLowRamDevice ?: false }.getOrDefault(false)
      val cores = Runtime.getRuntime().availableProcessors()
      val abis = Build.SUPPORTED_ABIS.toList()
      val maxFreqMhz = cpuMaxMhz()
      val gpuRenderer = GpuProbe.cached(context)
      val memClassMb = runCatching { am?.memoryClass ?: 0 }.getOrDefault(0)
      return DeviceSignals(
        ramMb,
        lowRam,
        cores,
        abis,
        maxFreqMhz,
        gpuRenderer,
        memClassMb,
      ).also { signalsCache = it }
    }

    internal fun invalidateSignals() {
      signalsCache = null
    }

    fun trimCaches() {
      cache = null
    }

    /**
     * Reads every cpuN/cpufreq/cpuinfo_max_freq (KHz → MHz) and returns the maximum across
     * cores. A core whose value can't be read counts as 0; returns 0 when nothing is readable.
     */
    private fun cpuMaxMhz(): Int = runCatching {
      // Reads at most 16 per-core files, whatever the core count.
      val cores = Runtime.getRuntime().availableProcessors().coerceAtMost(16)
      (0 until cores).maxOfOrNull { idx ->
        runCatching {
          // The value is in kHz, so 2841600 becomes 2841 MHz.
          File("/sys/devices/system/cpu/cpu$idx/cpufreq/cpuinfo_max_freq")
            .readText().trim().toLong() / 1000
        }.getOrDefault(0L)
      }?.toInt() ?: 0
    }.getOrDefault(0)

    /** Probes all decoders once per process; re-probes if the panel size changed. */
    fun read(context: Context): DeviceCapabilities {
      val panel = panelSize(context)
      // The cache is keyed only on panel size, so a panel with width and height swapped counts as
      // a change and triggers a full re-probe.
      cache?.let { if (it.panel == panel) return it }
      val targets = PicturePolicy.probeSizes(panel)
      val start = SystemClock.uptimeMillis()
      // If codecs can't be listed, both h264 and h265 end up null.
      val infos = runCatching { MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.toList() }
        .getOrDefault(emptyList())
      val caps = DeviceCapabilities(
        panel = panel,
        signals = signals(context),
        h264 = probe(infos, MediaFormat.MIMETYPE_VIDEO_AVC, targets),
        h265 = probe(infos, MediaFormat.MIMETYPE_VIDEO_HEVC, targets),
      )
      Log.i(TAG, "probed in ${SystemClock.uptimeMillis() - start} ms: $caps")
      cache = caps
      return caps
    }

    private fun panelSize(context: Context): VideoSize {
      val dm = context.getSystemService(DisplayManager::class.java)
      val display = dm?.getDisplay(Display.DEFAULT_DISPLAY)
      val metrics = DisplayMetrics()
      if (display != null) {
        @Suppress("DEPRECATION")
        display.getRealMetrics(metrics)
      } else {
        @Suppress("DEPRECATION")
        metrics.setTo(context.resources.displayMetrics)
      }
      return VideoSize(metrics.widthPixels, metrics.heightPixels)
    }

    /** Picks the preferred decoder (hardware first, declaration order otherwise) and checks adequacy. */
    private fun probe(
      infos: List<MediaCodecInfo>,
      mime: String,
      targets: Set<VideoSize>,
    ): DecoderInfo? {
      val candidates = infos.filter { info ->
        !info.isEncoder && info.supportedTypes.any { it.equals(mime, ignoreCase = true) }
      }
      // A hardware decoder wins even if a software one is listed earlier; otherwise the first
      // match in list order is used.
      val chosen = candidates.firstOrNull { isHardware(it) } ?: candidates.firstOrNull()
        ?: return null
      val caps = runCatching { chosen.getCapabilitiesForType(mime).videoCapabilities }.getOrNull()
      val rates = buildMap {
        if (caps != null) {
          for (size in targets) {
            // Tries 60 fps before 30 and keeps the first that passes; a size passing neither is
            // left out of the map, so a missing key means unsupported. For example, 1920x1080
            // failing at 60 but passing at 30 maps to 30.
            val fps = listOf(60, 30).firstOrNull { adequate(caps, size, it) } ?: continue
            put(size, fps)
          }
        }
      }
      return DecoderInfo(chosen.name, isHardware(chosen), rates)
    }

    private fun isHardware(info: MediaCodecInfo): Boolean = if (Build.VERSION.SDK_INT >= 29) {
      info.isHardwareAccelerated && !info.isSoftwareOnly
    } else {
      // Before API 29 there are no hardware flags, so known software name patterns decide.
      val name = info.name.lowercase()
      !(
        name.startsWith("omx.google.") ||
          name.startsWith("c2.android.") ||
          name.startsWith("omx.ffmpeg.") ||
          name.contains(".sw.") ||
          name.contains("software")
        )
    }

    /**
     * Size+rate support plus, on API 29+, a performance point covering resolution and rate.
     * Devices that report no performance point at all pass.
     */
    private fun adequate(caps: MediaCodecInfo.VideoCapabilities, size: VideoSize, fps: Int): Boolean {
      if (!runCatching { caps.isSizeSupported(size.width, size.height) }.getOrDefault(false)) return false
      if (!runCatching { caps.areSizeAndRateSupported(size.width, size.height, fps.toDouble()) }
          .getOrDefault(false)
      ) return false
      if (Build.VERSION.SDK_INT < 29) return true
      val points = runCatching { caps.supportedPerformancePoints }.getOrNull()
      // An empty or unreadable performance-point list passes, so devices that report none are not
      // rejected.
      if (points.isNullOrEmpty()) return true // exempt, don't block by mistake
      val target = MediaCodecInfo.VideoCapabilities.PerformancePoint(size.width, size.height, fps)
      return points.any { it.covers(target) }
    }
  }
}
