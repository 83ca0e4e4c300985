// Stand-in for the release servers CarLink updates from (the GitHub releases API with its asset
// downloads, and the J8 update host): an HTTPS server on 127.0.0.1 serving a release JSON, an APK
// built here for it (aapt + jarsigner) and the APK's checksum. start() points the settings
// carlink.update.api, carlink.update.downloads and carlink.update.j8 at it and makes this process
// trust its certificate.
package com.privinor.app.update

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

class ReleaseServer : AutoCloseable {
    private val files = ConcurrentHashMap<String, ByteArray>()
    private val work: File = Files.createTempDirectory("release-server").toFile()
    private lateinit var server: HttpsServer
    lateinit var origin: String
        private set

    fun start(): ReleaseServer {
        val keys = keystore("server", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1")
        val store = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, PASS.toCharArray()) } }
        val ssl = SSLContext.getInstance("TLS").apply {
            val km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, PASS.toCharArray()) }
            val tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
            init(km.keyManagers, tm.trustManagers, null)
        }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { exchange ->
                val body = files[exchange.requestURI.toString()]
                if (body == null) {
                    exchange.sendResponseHeaders(404, -1)
                } else {
                    exchange.sendResponseHeaders(200, body.size.toLong())
                    exchange.responseBody.use { it.write(body) }
                }
                exchange.close()
            }
            start()
        }
        origin = "https://127.0.0.1:${server.address.port}"
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
        SETTINGS.forEach { System.setProperty(it, origin) }
        return this
    }

    fun put(path: String, body: ByteArray) {
        files[path] = body
    }

    fun put(path: String, body: String) = put(path, body.toByteArray())

    /** A minimal APK of [packageName] at [versionCode], signed with this server's release key. */
    fun buildApk(packageName: String, versionCode: Long): ByteArray {
        val dir = File(work, "apk-$versionCode").apply { mkdirs() }
        val manifest = File(dir, "AndroidManifest.xml").apply {
            writeText(
                """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$packageName" """ +
                    """android:versionCode="$versionCode"><application/></manifest>""",
            )
        }
        val apk = File(dir, "app.apk")
        run("aapt", "package", "-f", "-M", manifest.path, "-I", FRAMEWORK_RES, "-F", apk.path)
        run(tool("jarsigner"), "-keystore", signingKeys.path, "-storepass", PASS, apk.path, "release")
        return apk.readBytes()
    }

    /** The certificate [buildApk] signs with. */
    val certificate: ByteArray by lazy {
        KeyStore.getInstance("PKCS12").apply { signingKeys.inputStream().use { load(it, PASS.toCharArray()) } }
            .getCertificate("release").encoded
    }

    /** SHA-256 of [certificate], as keytool prints it. */
    val signer: String get() = JavaSha256.sha256Hex(certificate).chunked(2).joinToString(":").uppercase()

    private val signingKeys: File by lazy { keystore("release", "CN=Release") }

    /**
     * Publishes a GitHub release [tag] with [apk] and its checksum as assets, as the latest release
     * and as the only entry of the release list. [extra] is merged into the release object.
     */
    fun publishGitHub(tag: String, apk: ByteArray, extra: String = "") {
        val version = AppVersion.parseTag(tag)
        val base = "$origin/${ReleaseRepo.OWNER_REPO}/releases/download/$tag/"
        val assets = if (version == null) "" else {
            val name = ReleaseRepo.apkName(version)
            put("/${ReleaseRepo.OWNER_REPO}/releases/download/$tag/$name", apk)
            put("/${ReleaseRepo.OWNER_REPO}/releases/download/$tag/$name.sha256", "${JavaSha256.sha256Hex(apk)}  $name\n")
            """{"name":"$name","size":${apk.size},"browser_download_url":"$base$name"},""" +
                """{"name":"$name.sha256","size":90,"browser_download_url":"$base$name.sha256"}"""
        }
        val release = """{"tag_name":"$tag","name":"CarLink $tag","body":"## Fixes\n- faster start","assets":[$assets]$extra}"""
        put("/repos/${ReleaseRepo.OWNER_REPO}/releases/latest", release)
        put("/repos/${ReleaseRepo.OWNER_REPO}/releases?per_page=20", "[$release]")
    }

    /** Publishes [version] on the J8 update host: its manifest, the APK and the APK's checksum. */
    fun publishJ8(version: AppVersion, apk: ByteArray) {
        put("/releases/latest.json", """{"version":"${version.tag}","bytes":${apk.size},"notes":"J8 build"}""")
        put("/releases/CarLink-J8-$version.apk", apk)
        put("/releases/CarLink-J8-$version.apk.sha256", JavaSha256.sha256Hex(apk))
    }

    override fun close() {
        server.stop(0)
        SETTINGS.forEach { System.clearProperty(it) }
        work.deleteRecursively()
    }

    private fun keystore(alias: String, dname: String, vararg more: String): File {
        val file = File(work, "$alias.p12")
        run(
            tool("keytool"), "-genkeypair", "-keystore", file.path, "-storetype", "PKCS12", "-storepass", PASS,
            "-keypass", PASS, "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-dname", dname, "-validity", "2", *more,
        )
        return file
    }

    private fun tool(name: String) = File(System.getProperty("java.home"), "bin/$name").path

    private fun run(vararg command: String) {
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "${command.first()} failed: $output" }
    }

    private companion object {
        const val PASS = "release-server"
        val SETTINGS = listOf("carlink.update.api", "carlink.update.downloads", "carlink.update.j8")
        val FRAMEWORK_RES: String = System.getProperty("android.framework.res", "/usr/share/android-framework-res/framework-res.apk")
    }
}
