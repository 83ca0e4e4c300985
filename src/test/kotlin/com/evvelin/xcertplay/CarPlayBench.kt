package com.evvelin.xcertplay

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.evvelin.xcertplay.orchestration.CarPlayController
import com.evvelin.xcertplay.transport.IphoneStandIn
import com.privinor.core.connection.Connection
import com.privinor.core.connection.DevicePreflight
import com.privinor.core.connection.toLinkState
import com.privinor.core.core.LinkStage
import com.privinor.core.entry.UsbRouterActivity
import java.io.File
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService

/** The app started with the CarPlay engine, a CarPlay listener on this machine and MFi files installed. */
class CarPlayBench {
    val app: Application = RuntimeEnvironment.getApplication()
    val phones = mutableListOf<IphoneStandIn>()
    /** The engine screens the app opened. */
    val screens = mutableListOf<ActivityController<Activity>>()

    init {
        ShadowLog.stream = System.out
        // The driver granted the app's permissions and its VPN consent.
        shadowOf(app).grantPermissions(*DevicePreflight.requiredPermissions().toTypedArray())
        ShadowVpnService.setPrepareResult(null)
        CarPlayController.listenHost = "127.0.0.1"
        CarPlayController.listenPort = 0
        File(app.noBackupFilesDir, "offline-mfi").apply { mkdirs() }.let { dir ->
            listOf("identity.pk8", "certificate.p7b").forEach { File(dir, it).writeText("stand-in") }
        }
    }

    val sessions get() = Connection.get(app)

    fun phone(phone: IphoneStandIn): IphoneStandIn = phone.nearby().also { phones += it }

    /** Runs the main looper (and started activities) until [done] holds, for up to 10 s. */
    fun await(what: String, done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Robolectric.flushForegroundThreadScheduler()
            shadowOf(app).nextStartedActivity?.takeIf { it.component?.className?.startsWith("com.evvelin") == true }?.let {
                @Suppress("UNCHECKED_CAST")
                screens += Robolectric.buildActivity(Class.forName(it.component!!.className) as Class<Activity>, it).setup()
            }
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    /** Plugs [phone] in over USB, as the car's USB host reports it, until CarPlay shows its first frame. */
    fun wiredSession(phone: IphoneStandIn): CarPlayHostActivity {
        val device = phone.usbDevice()
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
        val attach = Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device)
        Robolectric.buildActivity(UsbRouterActivity::class.java, attach).create()
        await("the iPhone's CarPlay connection") { phone.connected }
        phone.showFirstFrame()
        await("Home to show connected") { sessions.state.value.toLinkState().stage == LinkStage.CONNECTED }
        return screens.single().get() as CarPlayHostActivity
    }

    fun close() {
        phones.forEach { it.away() }
        sessions.stop()
        screens.forEach { it.destroy() }
        await("the engine to close") { !CarPlayHostIntegration.hasSession() }
        // The next test is a fresh start of the app: its CarLinkApplication makes its own session manager.
        Connection::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
}

/** Texts of every TextView under this view. */
fun View.walkTexts(): List<String> =
    ((this as? TextView)?.let { listOf(it.text.toString()) } ?: emptyList()) +
        ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).walkTexts() } } ?: emptyList())
