package com.privinor.app.ui.setup

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.PowerManager
import android.provider.Settings
import com.privinor.app.AppScreen
import com.privinor.app.R
import com.privinor.app.ui.HomeActivity
import com.privinor.app.ui.UiPreferences
import com.privinor.core.connection.Connection
import com.privinor.core.core.Engine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowVpnService
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SetupWizardTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private fun s(id: Int) = app.getString(id)

    private fun home(): HomeActivity {
        AppScreen.prepare(app)
        // Frames only on clock advance: Home's endless animations would otherwise never let the looper idle.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        return Robolectric.buildActivity(HomeActivity::class.java).setup().get().also { AppScreen.frames() }
    }

    private fun grantRuntime() = shadowOf(app).grantPermissions(*SetupPermissions.runtimePermissions().toTypedArray())

    private fun asked(activity: Activity) = shadowOf(activity).nextStartedActivityForResult

    @Test
    fun firstStartRunsTheGrantChainAndEveryStepThenSavesSetupDone() {
        ShadowVpnService.setPrepareResult(null)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val activity = home()
        val root = activity.window.decorView
        AppScreen.click(root, s(R.string.carlink_setup_welcome_start))
        AppScreen.click(root, s(R.string.carlink_setup_permissions_all))
        // The runtime groups are asked together, then each system page in turn.
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.isNotEmpty())
        grantRuntime()
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED },
        )
        AppScreen.frames()
        val overlay = asked(activity)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.action)
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(activity).receiveResult(overlay.intent, Activity.RESULT_OK, null)
        AppScreen.frames()
        val battery = asked(activity)
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.intent.action)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        shadowOf(activity).receiveResult(battery.intent, Activity.RESULT_OK, null)
        AppScreen.frames()
        assertTrue(AppScreen.shows(root, s(R.string.carlink_setup_permissions_done)))

        AppScreen.click(root, s(R.string.carlink_setup_continue))
        assertTrue(AppScreen.shows(root, s(R.string.carlink_setup_car_title)))
        AppScreen.click(root, s(R.string.carlink_setup_continue))
        assertTrue(AppScreen.shows(root, s(R.string.carlink_setup_size_title)))
        AppScreen.click(root, s(R.string.carlink_setup_continue))
        AppScreen.click(root, s(R.string.carlink_setup_pair_skip))
        AppScreen.click(root, s(R.string.carlink_setup_done_action))
        assertTrue(UiPreferences(app).setupDone)
        assertFalse(AppScreen.shows(root, s(R.string.carlink_setup_close)))

    }

    /** Jobs 2 and 3; run on its own (-Dtest=SetupWizardTest#pair*): see the report on shared Compose state. */
    @Test
    fun pairPhoneFromHomeFindsAPhoneConnectsItAndReturnsHome() {
        UiPreferences(app).setupDone = true
        grantRuntime()
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val activity = home()
        val root = activity.window.decorView
        AppScreen.click(root, s(R.string.carlink_home_pair_action))

        // Bluetooth off: the step offers to turn it on; once on, it asks to make the phone visible.
        shadowOf(adapter).setEnabled(false)
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED))
        AppScreen.frames()
        AppScreen.click(root, s(R.string.carlink_setup_pair_bt_on))
        shadowOf(adapter).setEnabled(true)
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED))
        AppScreen.frames()
        val requests = generateSequence { asked(activity) }.map { it.intent.action }.toSet()
        assertEquals(setOf(BluetoothAdapter.ACTION_REQUEST_ENABLE, BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE), requests)

        // A phone bonds; its kind is set and it is connected.
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        app.sendBroadcast(
            Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED),
        )
        AppScreen.frames()
        AppScreen.click(root, s(R.string.carlink_home_kind_android))
        assertEquals(Engine.ANDROID_AUTO, Connection.get(app).state.value.engine)

        // Cable instead of wireless, then close back to Home.
        AppScreen.click(root, s(R.string.carlink_setup_pair_cable))
        assertTrue(AppScreen.shows(root, s(R.string.carlink_setup_pair_cable_waiting)))
        AppScreen.click(root, s(R.string.carlink_setup_close))
        assertFalse(AppScreen.shows(root, s(R.string.carlink_setup_close)))
    }
}
