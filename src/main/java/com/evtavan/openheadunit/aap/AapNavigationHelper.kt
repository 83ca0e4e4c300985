package com.evtavan.openheadunit.aap

import android.content.Context
import com.evtavan.openheadunit.aap.protocol.proto.NavigationStatus.ClusterStatus
import com.evtavan.openheadunit.aap.protocol.proto.NavigationStatus.NavigationCurrentPosition
import com.evtavan.openheadunit.aap.protocol.proto.NavigationStatus.NavigationState
import com.evtavan.openheadunit.aap.protocol.proto.NavigationStatus.NextTurnDetail
import com.evtavan.openheadunit.aap.protocol.proto.NavigationStatus.NextTurnDistanceEvent
import com.evtavan.openheadunit.hud.BydGuidance
import com.evtavan.openheadunit.hud.DashboardGuidance

/** Keeps the latest navigation messages of a session and turns them into cluster guidance. */
class AapNavigationHelper(private val context: Context) {

    class TimedMessage<T>(val payload: T, val timestamp: Long)

    class NavigationSnapshot(
        var nextTurnDetail: TimedMessage<NextTurnDetail>? = null,
        var nextTurnDistance: TimedMessage<NextTurnDistanceEvent>? = null,
        var clusterStatus: TimedMessage<ClusterStatus>? = null,
        var navigationState: TimedMessage<NavigationState>? = null,
        var currentPosition: TimedMessage<NavigationCurrentPosition>? = null,
    ) {
        val currentRoadName: String
            get() = currentPosition?.payload?.takeIf { it.hasCurrentRoad() }?.currentRoad?.name.orEmpty()
        val nextRoadName: String
            get() = navigationState?.payload?.stepsList?.firstOrNull()?.takeIf { it.hasRoad() }?.road?.name.orEmpty()
    }

    val snapshot = NavigationSnapshot()

    /** Takes one navigation-channel message; returns false for a type it does not know. */
    fun onMessage(type: Int, payload: ByteArray, now: Long = System.currentTimeMillis()): Boolean {
        when (type) {
            AapMessage.TYPE_NAV_STATUS -> snapshot.clusterStatus = TimedMessage(ClusterStatus.parseFrom(payload), now)
            AapMessage.TYPE_NAV_NEXT_TURN -> snapshot.nextTurnDetail = TimedMessage(NextTurnDetail.parseFrom(payload), now)
            AapMessage.TYPE_NAV_TURN_DISTANCE -> snapshot.nextTurnDistance = TimedMessage(NextTurnDistanceEvent.parseFrom(payload), now)
            AapMessage.TYPE_NAV_STATE -> snapshot.navigationState = TimedMessage(NavigationState.parseFrom(payload), now)
            AapMessage.TYPE_NAV_POSITION -> snapshot.currentPosition = TimedMessage(NavigationCurrentPosition.parseFrom(payload), now)
            else -> return false
        }
        publish()
        return true
    }

    /** Hands the snapshot to the dashboard turn card and, on a Jaecoo unit, to its cluster. */
    private fun publish() {
        val guide = JaecooGuidanceMapper.map(snapshot)
        DashboardGuidance.latest = guide?.takeIf { it.icon != 0 }?.let {
            BydGuidance(
                distanceMeters = it.meters,
                roundaboutExit = 0,
                road = it.nextRoad.ifEmpty { it.currentRoad },
                remainingSeconds = 0,
                remainingMeters = 0,
                clusterIcon = it.icon,
            )
        }
        if (JaecooClusterMusic.isSupported(context)) {
            if (guide != null) JaecooCarLan.update(context, guide) else JaecooCarLan.clear(context)
        }
    }
}
