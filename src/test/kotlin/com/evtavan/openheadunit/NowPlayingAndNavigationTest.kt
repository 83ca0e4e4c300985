package com.evtavan.openheadunit

import android.view.View
import com.evtavan.openheadunit.aap.AapMessage
import com.evtavan.openheadunit.aap.J8Live
import com.evtavan.openheadunit.aap.protocol.proto.MediaPlayback.MediaMetaData
import com.evtavan.openheadunit.aap.protocol.proto.NavigationStatus.NavigationCurrentPosition
import com.evtavan.openheadunit.aap.protocol.proto.NavigationStatus.NavigationDistance
import com.evtavan.openheadunit.aap.protocol.proto.NavigationStatus.NavigationManeuver
import com.evtavan.openheadunit.aap.protocol.proto.NavigationStatus.NavigationRoad
import com.evtavan.openheadunit.aap.protocol.proto.NavigationStatus.NavigationState
import com.evtavan.openheadunit.aap.protocol.proto.NavigationStatus.NavigationStep
import com.evtavan.openheadunit.aap.protocol.proto.NavigationStatus.NavigationStepDistance
import com.evtavan.openheadunit.hud.ClusterTurnCardView
import com.evtavan.openheadunit.hud.DashboardGuidance
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class NowPlayingAndNavigationTest {
    private val session = AaTestSession()

    @After
    fun tearDown() = session.stop()

    @Test
    fun thePhonesTrackAndTurnReachTheMediaSessionCoverCardAndClusterCard() {
        ShadowBuild.setProduct("g7ph_t22_int") // the Jaecoo J8, which has the cover card
        session.start()
        val phone = session.phone

        phone.sendMessage(AapMessage.CHANNEL_MEDIA, AapMessage.TYPE_MEDIA_METADATA,
            MediaMetaData.newBuilder().setSong("Song").setArtist("Artist").build())
        val card = session.service.get().coverCard
        session.await("the cover card") { card.shown != null }
        assertEquals(Triple("Song", "Artist", null), card.shown)
        assertEquals("Song — Artist", J8Live.mediaSummary) // what the media session and J8 browser publish

        phone.sendMessage(AapMessage.CHANNEL_NAVIGATION, AapMessage.TYPE_NAV_STATE, NavigationState.newBuilder()
            .addSteps(NavigationStep.newBuilder()
                .setManeuver(NavigationManeuver.newBuilder().setType(NavigationManeuver.NavigationType.TURN_NORMAL_LEFT))
                .setRoad(NavigationRoad.newBuilder().setName("Main Street")))
            .build())
        phone.sendMessage(AapMessage.CHANNEL_NAVIGATION, AapMessage.TYPE_NAV_POSITION, NavigationCurrentPosition.newBuilder()
            .setStepDistance(NavigationStepDistance.newBuilder().setDistance(NavigationDistance.newBuilder().setMeters(120)))
            .build())
        session.await("the guidance") { DashboardGuidance.current()?.distanceMeters == 120 }
        val guidance = DashboardGuidance.current()!!
        assertEquals("Main Street", guidance.road)
        assertEquals(2, guidance.clusterIcon) // left turn
        val turnCard = ClusterTurnCardView(session.app).apply { setGuidance(DashboardGuidance.current()) }
        assertEquals(View.VISIBLE, turnCard.visibility)
    }
}
