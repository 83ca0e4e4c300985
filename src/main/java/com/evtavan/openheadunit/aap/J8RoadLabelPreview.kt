/*
 * Builds a fixed two-step sample of guidance by filling one NavigationSnapshot with hand-made
 * protobuf messages and passing it through the guidance mapper. step() overwrites navigationState
 * and currentPosition on the shared snapshot and maps it right away, so each Guidance reflects
 * only the step that built it. nextTurnDetail is set once in steps() and stays the same for both
 * steps.
 */
package com.evtavan.openheadunit.aap

import com.evtavan.openheadunit.aap.JaecooCarLan.Guidance
import com.evtavan.openheadunit.aap.protocol.proto.NavigationStatus.NavigationCurrentPosition
import com.evtavan.openheadunit.aap.protocol.proto.NavigationStatus.NavigationDistance
import com.evtavan.openheadunit.aap.protocol.proto.NavigationStatus.NavigationManeuver
import com.evtavan.openheadunit.aap.protocol.proto.NavigationStatus.NavigationRoad
import com.evtavan.openheadunit.aap.protocol.proto.NavigationStatus.NavigationState
import com.evtavan.openheadunit.aap.protocol.proto.NavigationStatus.NavigationStep
import com.evtavan.openheadunit.aap.protocol.proto.NavigationStatus.NavigationStepDistance
import com.evtavan.openheadunit.aap.protocol.proto.NavigationStatus.NextTurnDetail

internal object J8RoadLabelPreview {
    /**
     * Every sample message carries timestamp 0.
     */
    private fun <T> timed(payload: T) = AapNavigationHelper.TimedMessage(payload, 0L)

    private fun step(
        snapshot: AapNavigationHelper.NavigationSnapshot, type: NavigationManeuver.NavigationType,
        current: String, next: String?, meters: Int
    ): Guidance {
        val upcoming = NavigationStep.newBuilder()
            .setManeuver(NavigationManeuver.newBuilder().setType(type))
        if (next != null) upcoming.setRoad(NavigationRoad.newBuilder().setName(next))
        // buildPartial skips required-field checks, so messages with only a few fields set can
        // still be built.
        snapshot.navigationState = timed(NavigationState.newBuilder().addSteps(upcoming).buildPartial())
        snapshot.currentPosition = timed(NavigationCurrentPosition.newBuilder()
            .setCurrentRoad(NavigationRoad.newBuilder().setName(current))
            .setStepDistance(NavigationStepDistance.newBuilder()
                .setDistance(NavigationDistance.newBuilder().setMeters(meters)))
            .buildPartial())
        // Throws IllegalStateException if the mapper cannot produce guidance from the snapshot.
        return checkNotNull(JaecooGuidanceMapper.map(snapshot))
    }

    fun steps(): List<Guidance> {
        val road = "Люблинская улица"
        val snapshot = AapNavigationHelper.NavigationSnapshot(
            nextTurnDetail = timed(NextTurnDetail.newBuilder().setRoad(road).buildPartial())
        )
        // The first step is a left turn in 90 m onto the named road, with an empty current road.
        // The second is a slight-right off-ramp in 300 m while on М-4, with no next road name;
        // nextTurnDetail still names the first road.
        return listOf(
            step(snapshot, NavigationManeuver.NavigationType.TURN_NORMAL_LEFT, "", road, 90),
            step(snapshot, NavigationManeuver.NavigationType.OFF_RAMP_SLIGHT_RIGHT, "М-4", null, 300)
        )
    }
}
