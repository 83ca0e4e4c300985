package com.evtavan.openheadunit

import android.app.Application
import android.content.Intent
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.Surface
import org.robolectric.RuntimeEnvironment
import com.evtavan.openheadunit.aap.AapProjectionActivity
import com.evtavan.openheadunit.aap.AapService
import com.evtavan.openheadunit.connection.CommManager
import com.evtavan.openheadunit.phone.StandInPhone
import com.privinor.core.connection.aa.AaCommandReceiver
import com.privinor.core.connection.aa.AaProtocol
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplication
import com.privinor.app.CarLinkApplication

/**
 * Robolectric runs one process, the main one, whose CarLinkApplication does not set up the engine. This
 * starts the ":aa" process's CarLinkApplication beside it, as the system does when an engine component runs.
 */
fun startAaProcess(): CarLinkApplication {
    val main: Application = RuntimeEnvironment.getApplication()
    ShadowApplication.setProcessName(main.packageName + ":aa")
    return CarLinkApplication().apply {
        Shadow.extract<ShadowApplication>(this).callAttach(main.baseContext)
        onCreate()
    }
}

/** Drives a self-mode AA session from the app's command to the projection screen with a stand-in phone. */
internal class AaTestSession {
    val app: Application get() = RuntimeEnvironment.getApplication()
    /** The engine's session, as the service sees it. */
    val comm: CommManager get() = App.provide(if (::service.isInitialized) service.get() else app).commManager
    private val phoneRef = AtomicReference<StandInPhone?>()
    val phone: StandInPhone get() = phoneRef.get()!!
    private var server: ServerSocket? = null
    lateinit var service: ServiceController<AapService>
    lateinit var projection: ActivityController<AapProjectionActivity>

    fun await(what: String, condition: () -> Boolean) {
        val until = System.nanoTime() + 30_000_000_000L
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue("timed out waiting for $what", System.nanoTime() < until)
            Thread.sleep(20)
        }
    }

    /** The app checks the engine's service through ActivityManager; report it as running. */
    fun serviceRuns() {
        val info = android.app.ActivityManager.RunningServiceInfo().apply {
            service = android.content.ComponentName(app, AapService::class.java)
            started = true
        }
        shadowOf(app.getSystemService(android.app.ActivityManager::class.java)).setServices(listOf(info))
    }

    /** Sends the app's AA2_COMMAND and starts (or re-commands) AapService with what it asked for. */
    fun command(command: String, extras: Intent.() -> Unit = {}) {
        carLinkInFront()
        app.sendBroadcast(Intent(AaProtocol.ACTION_COMMAND).setClass(app, AaCommandReceiver::class.java)
            .putExtra(AaProtocol.EXTRA_COMMAND, command).apply(extras))
        serviceStarted()
    }

    /** CarLink is on screen, so the engine starts without bringing it to the front. */
    fun carLinkInFront() {
        val front = android.app.ActivityManager.RunningAppProcessInfo(app.packageName, android.os.Process.myPid(), null)
            .apply { importance = android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND }
        shadowOf(app.getSystemService(android.app.ActivityManager::class.java)).setProcesses(listOf(front))
    }

    /** Starts (or re-commands) AapService as the app asked. */
    fun serviceStarted() {
        var started: Intent? = null
        await("the service start") { shadowOf(app).nextStartedService?.also { started = it } != null }
        if (::service.isInitialized) service.get().onStartCommand(started, 0, 2)
        else service = Robolectric.buildService(AapService::class.java, started).create().startCommand(0, 1)
        serviceRuns()
    }

    /** Serves [phone] as the session's phone. */
    fun serve(phone: StandInPhone) {
        phoneRef.set(phone)
        phone.serve()
    }

    fun phoneListens() {
        server?.close()
        phoneRef.set(null)
        server = StandInPhone.listen { phoneRef.set(it) }
    }

    /** The app's start_self command, through AaCommandReceiver, up to a projection showing video. */
    fun start() {
        phoneListens()
        command(AaProtocol.COMMAND_START_SELF)
        projected()
    }

    /** From the phone's link up to a projection showing video, or, without [firstFrame], up to the running transport. */
    fun projected(firstFrame: Boolean = true) {
        await("the handshake") { comm.connectionState.value is CommManager.ConnectionState.HandshakeComplete }
        var shown: Intent? = null
        await("the projection") { shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == AapProjectionActivity::class.java.name }?.also { shown = it } != null }
        projection = Robolectric.buildActivity(AapProjectionActivity::class.java, shown).setup()
        projection.get().attachSurface(Surface(SurfaceTexture(1)))
        await("the transport") { comm.connectionState.value is CommManager.ConnectionState.TransportStarted }
        if (!firstFrame) return
        val frames = { broadcasts().count { it.getStringExtra(AaProtocol.EXTRA_KIND) == "FIRST_VIDEO_FRAME" } }
        val before = frames()
        phone.sendVideoFrame()
        await("the first frame") { frames() > before }
    }

    /** The broadcasts sent so far. The engine sends them from its own threads: a copy that meets a change is taken again. */
    fun broadcasts(): List<Intent> = generateSequence { runCatching { shadowOf(app).broadcastIntents.toList() }.getOrNull() }.first()

    fun stop() {
        comm.disconnect(userExit = true)
        if (::service.isInitialized) service.destroy()
        phoneRef.get()?.drop()
        server?.close()
    }
}
