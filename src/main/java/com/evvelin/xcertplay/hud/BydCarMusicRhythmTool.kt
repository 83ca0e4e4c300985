/*
 * A command-line helper that uses reflection on hidden platform classes to reach the system audio
 * service and start or stop audio output on behalf of the media-center package, answering each
 * request on stdout. main either probes whether the service and its methods can be resolved or
 * runs the stdin command loop. audio finds the binder and find picks the method variants; serve
 * holds one Binder token and an active flag so starts and stops stay paired, and it reuses a
 * lazily created band feed.
 */
package com.evvelin.xcertplay.hud

import android.os.Binder
import android.os.IBinder
import java.io.BufferedReader
import java.io.InputStreamReader
import java.lang.reflect.Method
import kotlin.text.Charsets

object BydCarMusicRhythmTool {
    const val MEDIA_CENTRE = "com.byd.mediacenter"
    @JvmStatic
    fun main(args: Array<String>) {
        try {
            // A missing or unknown argument prints nothing; probe only resolves the service and
            // never calls start.
            when (args.firstOrNull()) {
                "--probe" -> println(if (runCatching { audio() }.isSuccess) {
                    "supported"
                } else {
                    "unsupported"
                })
                "--stdin" -> serve()
            }
        } catch (error: Throwable) {
            // Reflection failures arrive wrapped, so the cause's class name is reported when
            // present.
            println("error ${(error.cause ?: error)::class.java.simpleName}")
            println("done")
        } finally {
            System.out.flush()
            // Runs after both success and error, so the exit code is always 0 and callers must
            // read stdout.
            System.exit(0)
        }
    }

    internal fun audio(): Audio {
        val audioBinder = Class.forName("android.os.ServiceManager")
            .getMethod("getService", String::class.java).invoke(null, "audio") as IBinder
        // checkNotNull throws IllegalStateException if asInterface yields null.
        val service = checkNotNull(Class.forName("android.media.IAudioService\$Stub")
            .getMethod("asInterface", IBinder::class.java).invoke(null, audioBinder))
        return find(service)
    }

    internal fun find(service: Any): Audio {
        val start = service.javaClass.getMethod(
            "startAudioOutput", String::class.java, IBinder::class.java)
        // Some firmware versions only offer the single-argument stop variant.
        val stop = runCatching {
            service.javaClass.getMethod(
                "stopAudioOutput", String::class.java, IBinder::class.java)
        }.getOrElse { service.javaClass.getMethod("stopAudioOutput", String::class.java) }
        // stop keeps whichever arity was found; stopRhythm chooses its arguments by parameter
        // count.
        return Audio(service, start, stop)
    }

    // Line-based command loop on stdin; every reply is followed by "done".
    private fun serve() {
        val audio = audio()
        val token = Binder()
        // A second "start" still replies "started" but does not call the service again; "stop"
        // behaves the same way.
        var active = false
        var feed: BydCarMusicRhythmBands.Feed? = null
        val input = BufferedReader(InputStreamReader(System.`in`, Charsets.UTF_8))
        while (true) {
            // Input is trimmed, so " ping " matches; end of input leaves the loop.
            val line = input.readLine()?.trim() ?: break
            val response = when {
                line == "ping" -> "ready"
                line == "start" -> {
                    if (!active) audio.startRhythm(token)
                    active = true
                    "started"
                }
                line == "stop" -> {
                    if (active) audio.stopRhythm(token)
                    active = false
                    "stopped"
                }
                line.startsWith("bands ") -> {
                    val parsed = BydCarMusicRhythmBands.parse(line.removePrefix("bands "))
                    if (parsed == null) "error bands" else {
                        try {
                            // The feed is created on the first valid bands line and then reused;
                            // if construction throws, it stays null and the next request tries
                            // again.
                            val out = feed ?: BydCarMusicRhythmBands.Feed().also { feed = it }
                            // Any send result other than 0 is reported as "error send".
                            if (out.send(parsed) == 0) "bands" else "error send"
                        } catch (error: Throwable) {
                            "error ${(error.cause ?: error).javaClass.simpleName}"
                        }
                    }
                }
                else -> "error request"
            }
            println(response)
            println("done")
            System.out.flush()
        }
        // Exceptions from start or stop inside the loop are not caught here and reach main.
        if (active) audio.stopRhythm(token)
    }

    class Audio(
        val service: Any,
        val start: Method,
        val stop: Method
    ) {
        fun startRhythm(token: IBinder) {
            start.invoke(service, MEDIA_CENTRE, token)
        }
        fun stopRhythm(token: IBinder) {
            // Only the two-parameter variant receives the token.
            if (stop.parameterTypes.size == 2) {
                stop.invoke(service, MEDIA_CENTRE, token)
            } else stop.invoke(service, MEDIA_CENTRE)
        }
    }
}
