package com.evvelin.xcertplay

import com.evvelin.xcertplay.airplay.ControlFrameBuffer
import com.evvelin.xcertplay.iap2.message.Iap2LaneGuidance
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EngineRulesTest {
    @Test
    fun localAuthenticationWithoutCredentialFilesIsReportedMissing() {
        val error = CarPlayHostIntegration.authenticationError(RuntimeEnvironment.getApplication())
        assertTrue(error?.message.orEmpty().contains("MFi credential files are missing"))
    }

    @Test
    fun aControlRequestSplitAcrossReadsIsFramedOnceWhole() {
        val frames = ControlFrameBuffer()
        val request = "SETUP rtsp://car/1 RTSP/1.0\r\nCSeq: 3\r\nContent-Length: 4\r\n\r\nbody".toByteArray()
        frames.append(request.copyOf(request.size - 2))
        assertEquals(0, frames.drain().size)
        frames.append(request.copyOfRange(request.size - 2, request.size))
        val whole = frames.drain().single()
        assertEquals("SETUP" to "body", whole.method to String(whole.body))
    }

    @Test
    fun laneGuidanceSkipsAMalformedLaneAndSortsTheRest() {
        fun param(id: Int, payload: ByteArray) = byteArrayOf(0, (payload.size + 4).toByte(), 0, id.toByte()) + payload
        val lane = { index: Int -> param(0x02, param(0x00, byteArrayOf(0, index.toByte())) + param(0x01, byteArrayOf(2))) }
        val broken = param(0x02, byteArrayOf(0, 9, 0))
        val lanes = Iap2LaneGuidance.parse(lane(2) + broken + lane(1))
        assertEquals(listOf(1 to 2, 2 to 2), lanes.map { it.index to it.status })
    }
}
