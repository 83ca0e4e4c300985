/*
 * Runs as a separate helper process started through a shell command (app_process with the APK on
 * CLASSPATH) and does one of three jobs: start Wi-Fi tethering, write a soft AP configuration, or
 * read the current one. It reaches hidden Android system services by reflection and names itself
 * as the shell package. main picks the mode from the first argument, runs it under a watchdog
 * thread and prints exactly one "header|reply" line before exiting. On the app side, command,
 * apConfigCommand or apConfigReadCommand builds the command line, and parse, parseApConfig or
 * parseApConfigRead later takes the last output line with the matching header. Tethering starts
 * wait on an Answer latch for a callback result code.
 */
package com.evvelin.xcertplay.network

import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.ResultReceiver
import android.util.Base64
import java.io.InputStream
import java.lang.reflect.Proxy
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.function.Supplier

object CarHotspotStartMain {
    /**
     * Each mode puts one of these three headers, then '|', in front of its single output line, so
     * the parse functions can find the reply among any other output.
     */
    const val HEADER = "DIPLAY_HOTSPOT_START_V1"
    const val APCONFIG_HEADER = "DIPLAY_HOTSPOT_APCONFIG_V1"
    const val APCONFIG_READ_HEADER = "DIPLAY_HOTSPOT_APCONFIG_READ_V1"
    /**
     * Upper bound for Answer.await; when it runs out, the reply is "requested" rather than an
     * error.
     */
    private const val RESULT_WAIT_MS = 5_000L
    // The helper process exits with code 2 if it has not finished within this time.
    private const val DEADLINE_MS = 10_000L
    /**
     * Sentinel that Answer holds until a callback stores a code; await compares against it to
     * choose between "requested" and "result <code>".
     */
    private const val NO_RESULT = Int.MIN_VALUE
    // Tethering type for Wi-Fi.
    private const val TETHERING_WIFI = 0
    private const val SHELL_PACKAGE = "com.android.shell"

    @JvmStatic
    fun main(args: Array<String>) {
        // Any other first argument, or none, falls through to a tethering start; these two flags
        // also choose the header printed at the end.
        val apconfig = args.firstOrNull() == "apconfig"
        val apconfigRead = args.firstOrNull() == "apconfig-read"
        // The watchdog is a daemon thread, so it does not keep the JVM alive by itself; if a
        // reflective or binder call blocks, the process ends with no reply line at all.
        Thread({
            Thread.sleep(DEADLINE_MS)
            System.exit(2)
        }, "hotspot-start-helper-deadline").apply { isDaemon = true }.start()
        // Any Throwable, including reflection failures, becomes "error <description>", so a reply
        // line with the mode's header is still printed.
        val reply = try {
            when {
                apconfig -> apConfig(args.drop(1).toTypedArray())
                apconfigRead -> apConfigRead()
                // From API 30 (R) the TetheringManager path is used; older versions go through
                // IConnectivityManager.startTethering.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> startWithTetheringManager()
                else -> startWithConnectivity()
            }
        } catch (error: Throwable) {
            "error ${CarHotspotTethering.describe(error)}"
        }
        val header = when {
            apconfigRead -> APCONFIG_READ_HEADER
            apconfig -> APCONFIG_HEADER
            else -> HEADER
        }
        // Example: a successful start prints "DIPLAY_HOTSPOT_START_V1|result 0", which parse
        // reduces to "result 0" and accepted treats as success.
        println("$header|$reply")
        // Exit code 0 only means a reply line was printed, whatever it says; code 2 comes only
        // from the watchdog.
        System.exit(0)
    }

    /**
     * Fetches a system service binder by name through the hidden ServiceManager.getService; a null
     * or non-IBinder result becomes null, and callers turn that into "unsupported".
     */
    private fun service(name: String) = Class.forName("android.os.ServiceManager")
        .getMethod("getService", String::class.java)
        .invoke(null, name) as? IBinder

    /**
     * Writes a soft AP configuration through IWifiManager as the shell package.
     * The passphrase is read from stdin.
     */
    @Throws(Throwable::class)
    private fun apConfig(args: Array<String>): String {
        // The class is loaded before the arguments are checked, so on a device without it even a
        // usage error ends as an "error" reply.
        val softApClass = Class.forName("android.net.wifi.SoftApConfiguration")
        // Needs at least the SSID and the band; a third argument "rename" is optional.
        if (args.size < 2) return "usage"
        val requestedSsid = args[0]
        val requestedBand = args[1]
        // The passphrase is read from stdin, not from the arguments.
        val passphrase = readPassphrase() ?: return "usage"
        val asInterface = Class.forName("android.net.wifi.IWifiManager\$Stub")
            .getMethod("asInterface", IBinder::class.java)
        val binder = service("wifi") ?: return "unsupported"
        val wifi = asInterface.invoke(null, binder) ?: return "unsupported"
        // Start from the current configuration when there is one.
        val current = currentSoftAp(wifi)
        val builderClass = Class.forName("android.net.wifi.SoftApConfiguration\$Builder")
        // Building from the current configuration carries over every setting not changed here;
        // with no current configuration the builder starts empty.
        val builder = current?.let { builderClass.getDeclaredConstructor(softApClass).newInstance(it) } ?: builderClass.getDeclaredConstructor().newInstance()
        // Keep the saved SSID unless a rename is requested or none is saved.
        val previousSsid = current?.javaClass?.methods?.firstOrNull { it.name == "getSsid" }?.invoke(current) as? String
        // Example: saved SSID "Car" and requested "NewCar" without "rename" keeps "Car"; with
        // "rename", or when the saved SSID is null or "", "NewCar" is used.
        val ssid = if (args.getOrNull(2) == "rename" || previousSsid.isNullOrEmpty()) requestedSsid else previousSsid
        builderClass.getMethod("setSsid", String::class.java).invoke(builder, ssid)
        // An empty passphrase is only accepted if the current AP is already open.
        // A non-empty passphrase keeps the current secured type, otherwise WPA2-PSK is used.
        val security = current?.javaClass?.methods?.firstOrNull { it.name == "getSecurityType" }?.invoke(current) as? Int
        // Returns before anything is written, so an empty passphrase never silently drops
        // security; with no current configuration, an empty passphrase goes ahead as an open
        // network.
        if (passphrase.isEmpty() && current != null && security != staticInt(softApClass, "SECURITY_TYPE_OPEN")) {
            return "error open"
        }
        if (passphrase.isNotEmpty()) {
            val secured = security != null && security != staticInt(softApClass, "SECURITY_TYPE_OPEN")
            // Any current non-open type is reused with the new passphrase; an open or unreadable
            // current type falls back to WPA2-PSK.
            val type = if (secured) security else staticInt(softApClass, "SECURITY_TYPE_WPA2_PSK")
            builderClass.getMethod("setPassphrase", String::class.java, Integer.TYPE).invoke(builder, passphrase, type)
        } else {
            builderClass.getMethod("setPassphrase", String::class.java, Integer.TYPE).invoke(builder, null, staticInt(softApClass, "SECURITY_TYPE_OPEN"))
        }
        if (requestedBand == "" && current?.javaClass?.methods?.firstOrNull { it.name == "getBand" }?.invoke(current) as? Int != staticInt(softApClass, "")) {
            builderClass.getMethod("setBand", Integer.TYPE).invoke(builder, staticInt(softApClass, ""))
        }
        val config = builderClass.getMethod("build").invoke(builder)
        // The method is matched on its exact parameter types (the built configuration's class and
        // a String); the String receives the shell package as the caller.
        val set = wifi.javaClass.methods.firstOrNull {
            it.name == "setSoftApConfiguration" && it.parameterTypes.contentEquals(arrayOf<Class<*>>(config.javaClass, String::class.java))
        } ?: return "unsupported"
        // The Base64 text is the SSID actually written, which can be the kept saved SSID and not
        // the requested one; a false or non-Boolean result gives "error rejected".
        return if (set.invoke(wifi, config, SHELL_PACKAGE) as? Boolean == true) "${b64(ssid)}" else "error rejected"
    }

    /**
     * Stdin holds a decimal byte count on its own line, then that many UTF-8 bytes; for example
     * "8\nsecret12" gives "secret12". A count that is not a number or lies outside 0..256, or any
     * I/O exception, gives null. A count of 0 gives an empty passphrase, which means an open
     * network.
     */
    private fun readPassphrase(): String? = runCatching {
        val input = System.`in`
        val length = readAsciiLine(input).trim().toIntOrNull()
        if (length == null || length !in 0..256) return null
        val bytes = ByteArray(length)
        var offset = 0
        while (offset < length) {
            val read = input.read(bytes, offset, length - offset)
            // End of stream stops the loop early, and the string is built from the bytes actually
            // read (offset), not from the announced length.
            if (read < 0) break
            offset += read
        }
        String(bytes, 0, offset, Charsets.UTF_8)
    }.getOrNull()

    /**
     * Reads up to '\n' or end of stream and drops '\r' so CRLF input also works; each byte becomes
     * one char, which is enough for the ASCII length line.
     */
    private fun readAsciiLine(input: InputStream): String {
        val line = StringBuilder()
        while (true) {
            val value = input.read()
            if (value < 0 || value == '\n'.code) break
            if (value != '\r'.code) line.append(value.toChar())
        }
        return line.toString()
    }

    /** Reads back the current soft AP SSID, passphrase and security type. */
    private fun apConfigRead(): String {
        val asInterface = Class.forName("android.net.wifi.IWifiManager\$Stub")
            .getMethod("asInterface", IBinder::class.java)
        val binder = service("wifi") ?: return "unsupported"
        val wifi = asInterface.invoke(null, binder) ?: return "unsupported"
        // Without a readable current configuration there is nothing to report; a missing
        // passphrase is sent as empty instead, since open networks have none.
        val config = currentSoftAp(wifi) ?: return "unsupported"
        val type = config.javaClass
        val ssid = type.methods.firstOrNull { it.name == "getSsid" }?.invoke(config) as? String ?: return "unsupported"
        val passphrase = type.methods.firstOrNull { it.name == "getPassphrase" }?.invoke(config) as? String ?: ""
        val security = type.methods.firstOrNull { it.name == "getSecurityType" }?.invoke(config) as? Int ?: return "unsupported"
        // SSID and passphrase are Base64-encoded; the fields are separated by '|'.
        return "${b64(ssid)}|${b64(passphrase)}|$security"
    }

    /**
     * Any reflection or binder failure yields null, which apConfig takes as "no current
     * configuration" and apConfigRead as "unsupported".
     */
    private fun currentSoftAp(wifi: Any): Any? = runCatching {
        wifi.javaClass.methods.firstOrNull { it.name == "getSoftApConfiguration" && it.parameterTypes.isEmpty() }
            ?.invoke(wifi)
    }.getOrNull()

    /**
     * NO_WRAP keeps the encoded value on one line, so it cannot break the single reply line that
     * the parse functions split with lineSequence.
     */
    private fun b64(value: String) =
        Base64.encodeToString(value.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

    /**
     * Reads a static int constant by name; a missing field throws, and main turns that into an
     * "error" reply.
     */
    private fun staticInt(type: Class<*>, field: String) = type.getDeclaredField(field).get(null) as Int

    /**
     * Pre-R path: the boolean false and the shell package fill the last two parameters of the
     * reflective startTethering call.
     */
    private fun startWithConnectivity(): String {
        val binder = service("connectivity") ?: return "unsupported"
        val connectivity = Class.forName("android.net.IConnectivityManager\$Stub")
            .getMethod("asInterface", IBinder::class.java)
            .invoke(null, binder) ?: return "unsupported"
        val start = connectivity.javaClass.methods.firstOrNull {
            it.name == "startTethering" &&
                it.parameterTypes.contentEquals(arrayOf(
                    Integer.TYPE,
                    ResultReceiver::class.java,
                    java.lang.Boolean.TYPE,
                    String::class.java,
                ))
        } ?: return "unsupported"
        // The ResultReceiver reports the tethering result code.
        val answer = Answer()
        start.invoke(
            connectivity,
            TETHERING_WIFI,
            object : ResultReceiver(null) {
                // With a null Handler, ResultReceiver calls this directly on the delivering
                // thread, so this process needs no Looper.
                override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                    answer.set(resultCode)
                }
            },
            false,
            SHELL_PACKAGE,
        )
        return answer.await()
    }

    @Throws(Throwable::class)
    private fun startWithTetheringManager(): String {
        val tethering = service("tethering") ?: return "unsupported"
        // The hidden (Context, Supplier) constructor is made accessible and given ShellContext
        // plus a supplier returning the binder already fetched, so no app Context is needed.
        val manager = Class.forName("android.net.TetheringManager").getDeclaredConstructor(
            Context::class.java,
            Supplier::class.java,
        ).apply { isAccessible = true }
            .newInstance(ShellContext(), Supplier<IBinder> { tethering })
        val request = Class.forName("android.net.TetheringManager\$TetheringRequest\$Builder")
            .getConstructor(Integer.TYPE)
            .newInstance(TETHERING_WIFI)
            .let { builder -> builder.javaClass.getMethod("build").invoke(builder) }
        // The dynamic Proxy below can only implement this type because it is an interface; it is
        // reached purely by reflection.
        val callbackClass = Class.forName("android.net.TetheringManager\$StartTetheringCallback")
        val answer = Answer()
        // Proxy for StartTetheringCallback: success is reported as 0, a failure as its error code
        // (-1 if none is given). The result stays "requested" if no callback arrives in time.
        val callback = Proxy.newProxyInstance(
            callbackClass.classLoader,
            arrayOf(callbackClass),
        ) { proxy, method, arguments ->
            when (method.name) {
                "onTetheringStarted" -> {
                    answer.set(0)
                    null
                }
                "onTetheringFailed" -> {
                    answer.set(arguments?.firstOrNull() as? Int ?: -1)
                    null
                }
                "toString" -> "DiPlayStartTetheringCallback"
                "hashCode" -> System.identityHashCode(proxy)
                "equals" -> proxy === arguments?.firstOrNull()
                else -> null
            }
        }
        val start = manager.javaClass.getMethod(
            "startTethering",
            request.javaClass,
            Executor::class.java,
            callbackClass,
        )
        // The direct executor runs callbacks on the delivering thread; Answer is safe to set from
        // there while the main thread waits.
        start.invoke(manager, request, Executor { it.run() }, callback)
        return answer.await()
    }

    /** Context that identifies the caller as the shell package. */
    private class ShellContext : ContextWrapper(null) {
        /**
         * Only these three methods are answered here; any other Context call delegates to the null
         * base and throws.
         */
        override fun getPackageName() = SHELL_PACKAGE
        override fun getOpPackageName() = SHELL_PACKAGE
        override fun getAttributionTag(): String? = null
    }

    /**
     * Waits up to RESULT_WAIT_MS for a tethering result code; reports "requested" if none arrives,
     * otherwise "result <code>".
     */
    private class Answer {
        /**
         * The latch makes a code stored on a binder thread visible to the waiting thread; a later
         * set overwrites the code, but the latch is already open.
         */
        private val code = AtomicInteger(NO_RESULT)
        private val answered = CountDownLatch(1)

        fun set(value: Int) {
            code.set(value)
            answered.countDown()
        }

        fun await(): String {
            // The await result is ignored: the reply depends only on whether a code was stored, so
            // a code arriving just after the timeout but before this read is still reported.
            answered.await(RESULT_WAIT_MS, TimeUnit.MILLISECONDS)
            return if (code.get() == NO_RESULT) "requested" else "result ${code.get()}"
        }
    }

    /**
     * Each ' becomes '"'"' so the shell reads the path literally; for example /data/a'b.apk
     * becomes '/data/a'"'"'b.apk'. app_process then runs this object's main.
     */
    fun command(apk: String): String =
        "CLASSPATH='${apk.replace("'", "'\"'\"'")}' app_process /system/bin ${CarHotspotStartMain::class.java.name}"

    /**
     * Each line passes through CarShell.cleanLine before matching; the last matching line wins,
     * and null output or no match gives null.
     */
    fun parse(output: String?): String? = output?.lineSequence()
        ?.map(CarShell::cleanLine)
        ?.lastOrNull { it.startsWith("$HEADER|") }
        ?.removePrefix("$HEADER|")

    /**
     * Counts as success a start acknowledged without a callback in time, or result code 0;
     * "unsupported", "error ..." and other codes are false.
     */
    fun accepted(reply: String?) = reply == "requested" || reply == "result 0"

    /**
     * The SSID gets the same quoting as the APK path in command.
     */
    private fun shellQuote(value: String) = "'${value.replace("'", "'\"'\"'")}'"

    /** The passphrase is not part of the command: the helper reads it from stdin. */
    fun apConfigCommand(apk: String, credentials: HotspotCredentials): String =
        "${command(apk)} apconfig ${shellQuote(credentials.ssid)} ${credentials.band.name}" +
            if (credentials.rename) " rename" else ""

    fun apConfigReadCommand(apk: String): String = "${command(apk)} apconfig-read"

    /**
     * The reply here is the Base64 SSID on success, or "usage", "unsupported", "error open",
     * "error rejected" or "error <description>".
     */
    fun parseApConfig(output: String?): String? = output?.lineSequence()
        ?.map(CarShell::cleanLine)
        ?.lastOrNull { it.startsWith("$APCONFIG_HEADER|") }
        ?.removePrefix("$APCONFIG_HEADER|")

    /** Reply of the apconfig-read mode: Base64-encoded SSID and passphrase, followed by the security type. */
    fun parseApConfigRead(output: String?): String? = output?.lineSequence()
        ?.map(CarShell::cleanLine)
        ?.lastOrNull { it.startsWith("$APCONFIG_READ_HEADER|") }
        ?.removePrefix("$APCONFIG_READ_HEADER|")

    fun apConfigAccepted(reply: String?) = reply?.startsWith("") == true

    /** SSID reported via apconfig-read; null if the reply is not recognized. */
    fun apConfigSsid(reply: String?): String? = apConfigField(reply, 1)

    /** Current password; "" if it was an OPEN network or the reply is not recognized. */
    fun apConfigPassphrase(reply: String?): String = apConfigField(reply, 2).orEmpty()

    /** Security type of the current AP configuration; null if unrecognized. */
    fun apConfigSecurity(reply: String?): Int? =
        reply?.takeIf { it.startsWith("") }
            ?.split(*charArrayOf())
            ?.getOrNull(3)
            ?.toIntOrNull()

    /**
     * Gives null for a missing or empty field, for text that is not canonical Base64, and for a
     * field that decodes to empty text; each caller maps null to its own default.
     */
    private fun apConfigField(reply: String?, index: Int): String? =
        reply?.takeIf { it.startsWith("") }
            ?.split(*charArrayOf())
            ?.getOrNull(index)
            ?.takeIf { it.isNotEmpty() }
            ?.let { field ->
                // Only canonical NO_WRAP Base64 is accepted: a field that does not
                // encode back to the same text, or fails to decode, yields null.
                runCatching {
                    val bytes = Base64.decode(field, Base64.NO_WRAP)
                    val decoded = String(bytes, Charsets.UTF_8)
                    decoded.takeIf {
                        Base64.encodeToString(bytes, Base64.NO_WRAP) == field
                    }
                }.getOrNull()
            }
            ?.takeIf { it.isNotEmpty() }
}
