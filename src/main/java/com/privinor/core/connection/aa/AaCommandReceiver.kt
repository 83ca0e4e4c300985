/*
 * Handles command broadcasts in the engine process and runs each one on a single named worker
 * thread. onReceive drops intents that have the wrong action or no command, then calls goAsync so
 * the broadcast stays open until the worker finishes. run reads the vehicle profile and address
 * extras, sets or clears the wireless dial address, and refreshes screen and stream sizes before
 * any start. It then dispatches to one lazily created AaCommandHandler, whose stop acknowledgement
 * is broadcast back to this package as ACTION_STOPPED.
 */
package com.privinor.core.connection.aa

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.os.Build
import android.util.Log
import com.evtavan.openheadunit.App
import com.evtavan.openheadunit.HostIntegration
import com.privinor.core.settings.VehicleProfile
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Entry point for the AA engine process. Unpacks a command intent from the app and hands it to the
 * [AaCommandHandler] on a single worker thread.
 */
class AaCommandReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != AaProtocol.ACTION_COMMAND) return
        val command = intent.getStringExtra(AaProtocol.EXTRA_COMMAND) ?: return
        val app = context.applicationContext
        Log.i(TAG, "command=$command")
        // The finally block calls finish whether run returns or throws an Exception, so the
        // pending broadcast is released in both cases.
        val pending = goAsync()
        executor.execute {
            try {
                run(app, command, intent)
            } catch (e: Exception) {
                Log.e(TAG, "command $command failed: ${e.javaClass.simpleName}: ${e.message}", e)
            } finally {
                pending.finish()
            }
        }
    }

    private fun run(app: Context, command: String, intent: Intent) {
        // One handler serves every command of this process, so what it learnt (an accessory it
        // switched) carries over to the next command.
        val handler = handler(app)
        // An unknown or missing profile name falls back to GENERIC. For example, "FOO" makes
        // valueOf throw, runCatching turns that into null, and the elvis picks GENERIC.
        val profile = intent.getStringExtra(AaProtocol.EXTRA_VEHICLE_PROFILE)
            ?.let { runCatching { VehicleProfile.valueOf(it) }.getOrNull() }
            ?: VehicleProfile.GENERIC
        val address = intent.getStringExtra(AaProtocol.EXTRA_ADDRESS)

        // Install the wireless dial target before dispatch. Cleared on "stop" and on non-wireless
        // starts so no address leaks into a later session.
        if (command.startsWith("start") || command == AaProtocol.COMMAND_STOP) {
            // startsWith("start") matches start_usb, start_self and start_wireless, so only
            // start_wireless keeps an address here, and that address may itself be null.
            HostIntegration.wirelessSessionAddress =
                if (command == AaProtocol.COMMAND_START_WIRELESS) address else null
        }

        // Apply any screen and stream size override before starting.
        if (command.startsWith("start")) {
            AaEngineHooks.refreshScreen(app)
            AaEngineHooks.refreshStream(app)
        }

        // A command that matches no branch does nothing here, but for start-prefixed names the
        // address and size steps above have already run.
        when (command) {
            AaProtocol.COMMAND_START_USB -> handler.startUsb(usbDevice(intent), address, profile)
            AaProtocol.COMMAND_USB_PERMISSION -> {
                handler.onUsbPermission(usbDevice(intent), intent.getBooleanExtra("permission", false))
            }
            AaProtocol.COMMAND_START_SELF -> handler.startSelf(profile)
            AaProtocol.COMMAND_START_WIRELESS -> handler.startWireless(address, profile)
            // A missing token reaches the handler as 0 and a missing keep_group as false.
            AaProtocol.COMMAND_STOP -> handler.stop(
                token = intent.getLongExtra(AaProtocol.EXTRA_TOKEN, 0L),
                keepGroup = intent.getBooleanExtra(AaProtocol.EXTRA_KEEP_GROUP, false),
            )
            AaProtocol.COMMAND_VOICE -> App.provide(app).commManager.sendToggleVoiceAssistant()
            // A poke with no address extra is ignored.
            AaProtocol.COMMAND_POKE -> address?.let { handler.poke(it) }
            AaProtocol.COMMAND_RESWITCH_USB -> handler.reswitchStaleAccessory()
            // A missing size_percent extra applies 100.
            AaProtocol.COMMAND_SET_SIZE -> AaEngineHooks.setSize(app, intent.getIntExtra(AaProtocol.EXTRA_SIZE_PERCENT, 100))
            AaProtocol.COMMAND_REPORT -> AaEngineHooks.report(app)
        }
    }

    private fun usbDevice(intent: Intent): UsbDevice? {
        // The engine's own usb_device extra is preferred, with the "device" key as fallback. The
        // result can be null and is passed on as null.
        val key = if (intent.hasExtra(AaProtocol.EXTRA_USB_DEVICE)) AaProtocol.EXTRA_USB_DEVICE else "device"
        // From API 33 the typed getParcelableExtra overload is used, and older releases use the
        // deprecated untyped one.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(key, UsbDevice::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(key)
        }
    }

    companion object {
        private const val TAG = "CarLink-AA2"

        /**
         * A single thread runs commands one at a time in submission order, which keeps every use
         * of the shared handler on one thread.
         */
        private val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
            Thread(r, "carlink-aa2-commands")
        }

        /**
         * Created on the first command and reused for the rest of the process's life.
         */
        private var shared: AaCommandHandler? = null

        // Only the single worker thread calls this.
        private fun handler(app: Context): AaCommandHandler = shared ?: AaCommandHandler(
            engine = DiAutoEngineAccess(app),
            monitor = AaEngineMonitor.shared,
            emit = { kind, detail -> AaEngineHooks.sendEvent(app, kind, detail) },
            ack = { token, serviceStopped, groupReleased ->
                app.sendBroadcast(
                    Intent(AaProtocol.ACTION_STOPPED).setPackage(app.packageName)
                        .putExtra(AaProtocol.EXTRA_TOKEN, token)
                        .putExtra(AaProtocol.EXTRA_SERVICE_STOPPED, serviceStopped)
                        .also { i -> groupReleased?.let { i.putExtra(AaProtocol.EXTRA_GROUP_RELEASED, it) } },
                )
            },
            report = { AaEngineHooks.report(app) },
        ).also { shared = it }
    }
}
