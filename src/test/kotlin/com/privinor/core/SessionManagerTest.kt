package com.privinor.core

import android.os.Handler
import android.os.Looper
import com.privinor.core.connection.AdapterEvent
import com.privinor.core.connection.ConnectionProfiles
import com.privinor.core.connection.EngineAdapter
import com.privinor.core.connection.FailureReason
import com.privinor.core.connection.Problem
import com.privinor.core.connection.ProgressStage
import com.privinor.core.connection.RecoveryAction
import com.privinor.core.connection.SessionManager
import com.privinor.core.connection.SessionPlan
import com.privinor.core.connection.SessionRequest
import com.privinor.core.connection.SessionState
import com.privinor.core.connection.toLinkState
import com.privinor.core.core.Engine
import com.privinor.core.core.LinkProblem
import com.privinor.core.core.LinkStage
import com.privinor.core.core.PhoneKind
import com.privinor.core.settings.WirelessPath
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SessionManagerTest {
    private class FakeAdapter(override val engine: Engine) : EngineAdapter {
        val plans = mutableListOf<SessionPlan>()
        val recoveries = mutableListOf<RecoveryAction>()
        var listener: (AdapterEvent) -> Unit = {}
        var live = false
        override fun hasSession() = live
        override fun start(plan: SessionPlan, listener: (AdapterEvent) -> Unit) {
            plans += plan; this.listener = listener; live = true
        }
        override fun stop(onStopped: () -> Unit) { live = false; onStopped() }
        override fun recover(action: RecoveryAction): Boolean { recoveries += action; return true }
    }

    private class Env(var problems: List<Problem> = emptyList()) : SessionManager.Environment {
        override fun preflight(request: SessionRequest, path: WirelessPath?) = problems
        override fun wirelessPaths(request: SessionRequest) = listOf(WirelessPath.WIFI_DIRECT, WirelessPath.CAR_HOTSPOT)
        override fun onEngaged(engine: Engine?) {}
        override fun returnHome() {}
        override val autoConnectUsb = true
        override val autoConnectBluetooth = true
        override var autoConnectPaused = false
        override fun usbPhonePresent(engine: Engine) = false
        override fun rememberPhone(phoneAddress: String, kind: PhoneKind?, name: String?) {}
        override fun rememberWorkingPath(engine: Engine, phoneAddress: String, path: WirelessPath) {}
        override fun log(message: String) {}
    }

    private val aa = FakeAdapter(Engine.ANDROID_AUTO)
    private val env = Env()
    private val manager = SessionManager(
        mapOf(Engine.ANDROID_AUTO to aa, Engine.CARPLAY to FakeAdapter(Engine.CARPLAY)),
        env, applySettings = {}, worker = { it.run() }, main = Handler(Looper.getMainLooper()),
        profiles = ConnectionProfiles(),
    )
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private val state get() = manager.state.value

    @Test
    fun connectMovesThroughStagesRetriesOnNextPathAndDisconnects() {
        manager.connect("AA:BB:CC:DD:EE:FF", PhoneKind.ANDROID, "Pixel")
        idle()
        assertEquals(WirelessPath.WIFI_DIRECT, aa.plans.single().path)
        aa.listener(AdapterEvent.Progress(2, 4, ProgressStage.JOINING_WIFI))
        idle()
        assertEquals(LinkStage.CONNECTING, state.toLinkState().stage)
        // A path-related failure moves on to the next path.
        aa.listener(AdapterEvent.Failed(FailureReason.WIFI_SETUP_FAILED))
        idle()
        val retrying = (state as SessionState.Active).phase as SessionState.Phase.Retrying
        assertEquals(FailureReason.WIFI_SETUP_FAILED, retrying.reason)
        assertEquals(WirelessPath.CAR_HOTSPOT, aa.plans.last().path)
        aa.listener(AdapterEvent.Connected)
        idle()
        assertEquals(LinkStage.CONNECTED, state.toLinkState().stage)
        manager.disconnect()
        idle()
        assertEquals(SessionState.Idle, state)
        assertTrue(env.autoConnectPaused)
    }

    @Test
    fun failureThatNoPathFixesEndsTheSessionAndRetryStartsAgain() {
        manager.connect("AA:BB:CC:DD:EE:FF", PhoneKind.ANDROID, "Pixel")
        idle()
        aa.listener(AdapterEvent.Failed(FailureReason.AUTHENTICATION, "bad key"))
        idle()
        assertEquals(FailureReason.AUTHENTICATION, (state as SessionState.Failed).reason)
        assertEquals(LinkProblem.CARPLAY_AUTH_MISSING, state.toLinkState().problem)
        manager.retry()
        idle()
        assertEquals(2, aa.plans.size)
        assertTrue(state.isActive)
    }

    @Test
    fun blockedByPreflightThenStartSelf() {
        env.problems = listOf(Problem.BLUETOOTH_OFF)
        manager.connect("AA:BB:CC:DD:EE:FF", PhoneKind.ANDROID, null)
        idle()
        assertTrue(state is SessionState.Blocked)
        assertEquals(LinkStage.FAILED, state.toLinkState().stage)
        env.problems = emptyList()
        manager.startSelf()
        idle()
        assertTrue(aa.plans.single().selfMode)
    }

    @Test
    fun anOrphanedEngineSessionIsStoppedAndDoesNotHoldBackStarts() {
        val carPlay = FakeAdapter(Engine.CARPLAY).apply { live = true }
        val fresh = SessionManager(mapOf(Engine.CARPLAY to carPlay), env, {}, { it.run() })
        idle()
        fresh.connect("AA:BB:CC:DD:EE:01", PhoneKind.IPHONE, "iPhone")
        idle()
        assertEquals(1, carPlay.plans.size)
    }

    @Test
    fun watchdogRecoversAStalledAttempt() {
        manager.connect("AA:BB:CC:DD:EE:FF", PhoneKind.ANDROID, "Pixel")
        idle()
        aa.listener(AdapterEvent.Progress(2, 4, ProgressStage.JOINING_WIFI))
        idle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3))
        // With no progress the watchdog nudges the engine, retries the step, then gives up.
        assertEquals(RecoveryAction.NUDGE, aa.recoveries.first())
        assertEquals(2, aa.plans.size)
        assertEquals(FailureReason.PHONE_DID_NOT_ANSWER, (state as SessionState.Failed).reason)
    }
}
