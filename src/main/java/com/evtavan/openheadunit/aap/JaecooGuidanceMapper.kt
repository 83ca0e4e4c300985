package com.evtavan.openheadunit.aap

import com.evtavan.openheadunit.aap.protocol.proto.NavigationStatus
import com.evtavan.openheadunit.aap.protocol.proto.NavigationStatus.NavigationLane.LaneDirection.Shape
import com.evtavan.openheadunit.aap.protocol.proto.NavigationStatus.NavigationManeuver.NavigationType
import com.evtavan.openheadunit.aap.protocol.proto.NavigationStatus.NextTurnDetail.NextEvent
import com.evtavan.openheadunit.aap.protocol.proto.NavigationStatus.NextTurnDetail.Side

/**
 * Maps an AA navigation snapshot to a [JaecooCarLan.Guidance] frame.
 *
 * Pattern-matches AA's [NavigationType] enum plus AA's legacy
 * [NextEvent] + [Side] pair as fallback.
 * Lane direction shapes go through [DesayLaneIcons] for the cluster lane art.
 */
object JaecooGuidanceMapper {

    /** AA NavigationType -> cluster maneuver icon id; 0 when the type has no icon. */
    fun iconFor(type: NavigationType): Int = when (type) {
        NavigationType.TURN_NORMAL_LEFT,
        NavigationType.ON_RAMP_NORMAL_LEFT,
        NavigationType.OFF_RAMP_NORMAL_LEFT -> 2
        NavigationType.TURN_NORMAL_RIGHT,
        NavigationType.ON_RAMP_NORMAL_RIGHT,
        NavigationType.OFF_RAMP_NORMAL_RIGHT -> 3
        NavigationType.TURN_SLIGHT_LEFT,
        NavigationType.KEEP_LEFT,
        NavigationType.FORK_LEFT,
        NavigationType.MERGE_LEFT,
        NavigationType.ON_RAMP_SLIGHT_LEFT,
        NavigationType.OFF_RAMP_SLIGHT_LEFT -> 4
        NavigationType.TURN_SLIGHT_RIGHT,
        NavigationType.KEEP_RIGHT,
        NavigationType.FORK_RIGHT,
        NavigationType.MERGE_RIGHT,
        NavigationType.ON_RAMP_SLIGHT_RIGHT,
        NavigationType.OFF_RAMP_SLIGHT_RIGHT -> 5
        NavigationType.TURN_SHARP_LEFT,
        NavigationType.ON_RAMP_SHARP_LEFT -> 6
        NavigationType.TURN_SHARP_RIGHT,
        NavigationType.ON_RAMP_SHARP_RIGHT -> 7
        NavigationType.U_TURN_LEFT,
        NavigationType.ON_RAMP_U_TURN_LEFT -> 8
        // These ids must stay in step with the legacy branch in map, which uses the same left and
        // right pairs, such as 8 and 19 for U-turns.
        NavigationType.U_TURN_RIGHT,
        NavigationType.ON_RAMP_U_TURN_RIGHT -> 19
        NavigationType.STRAIGHT -> 9
        NavigationType.ROUNDABOUT_ENTER -> 11
        NavigationType.ROUNDABOUT_EXIT,
        NavigationType.ROUNDABOUT_ENTER_AND_EXIT_CW,
        NavigationType.ROUNDABOUT_ENTER_AND_EXIT_CW_WITH_ANGLE,
        NavigationType.ROUNDABOUT_ENTER_AND_EXIT_CCW,
        NavigationType.ROUNDABOUT_ENTER_AND_EXIT_CCW_WITH_ANGLE -> 12
        NavigationType.DESTINATION,
        NavigationType.DESTINATION_STRAIGHT,
        NavigationType.DESTINATION_LEFT,
        NavigationType.DESTINATION_RIGHT -> 15
        else -> 0
    }

    /**
     * Map the lanes of the next step into cluster lane icon ids, one entry per lane.
     * A lane without any supported direction yields null. If no lane yields an icon,
     * the result is empty.
     */
    private fun laneIcons(lanes: List<NavigationStatus.NavigationLane>): List<Int?> {
        val icons = lanes.map { lane ->
            val directions = lane.laneDirectionsList
            val available = directions.mapNotNull { direction(it.shape) }
            if (available.isEmpty()) {
                null
            } else {
                // First highlighted direction that has a supported shape.
                val preferred = directions.firstNotNullOfOrNull { if (it.isHighlighted) direction(it.shape) else null }
                DesayLaneIcons.iconId(preferred, available)
            }
        }
        // A list of only nulls collapses to empty, so the lane-only fallback in map never sends a
        // frame with no lane art.
        return if (icons.any { it != null }) icons else emptyList()
    }

    /** Map a protobuf lane shape to the direction key used by the [DesayLaneIcons] lookup. */
    private fun direction(shape: Shape): String? =
        when (shape) {
            Shape.STRAIGHT -> "STRAIGHT_AHEAD"
            Shape.SLIGHT_LEFT -> "LEFT45"
            Shape.SLIGHT_RIGHT -> "RIGHT45"
            Shape.NORMAL_LEFT -> "LEFT90"
            Shape.NORMAL_RIGHT -> "RIGHT90"
            Shape.SHARP_LEFT -> "LEFT135"
            Shape.SHARP_RIGHT -> "RIGHT135"
            Shape.U_TURN_LEFT -> "LEFT180"
            Shape.U_TURN_RIGHT -> "RIGHT180"
            else -> null
        }

    /**
     * Builds one cluster frame, or returns null when guidance is inactive or there is neither a
     * maneuver with a distance nor any lane icon.
     */
    fun map(snapshot: AapNavigationHelper.NavigationSnapshot): JaecooCarLan.Guidance? {
        /** Pick the left or right icon id by AA's legacy turn side; 0 when the side is unknown. */
        fun sided(side: Side?, left: Int, right: Int): Int = when (side) {
            Side.LEFT -> left
            Side.RIGHT -> right
            else -> 0
        }

        // Only the first step feeds both the maneuver type and the lanes.
        val firstStep = snapshot.navigationState?.payload?.stepsList?.firstOrNull()
        val pos = snapshot.currentPosition?.payload
        val legacy = snapshot.nextTurnDetail?.payload

        // Modern path: NavigationManeuver.type.
        val modernType = firstStep?.maneuver?.takeIf { it.hasType() }?.type
        // Legacy fallback: NextEvent + Side.
        val legacyEvent = legacy?.takeIf { it.hasNextTurn() }?.nextTurn
        val legacySide = legacy?.takeIf { it.hasSide() }?.side

        val icon = when {
            // A modern type always wins, even when iconFor returns 0, so the legacy pair is never
            // consulted once the step carries a type.
            modernType != null -> iconFor(modernType)
            legacyEvent == NextEvent.TURN ->
                sided(legacySide, 2, 3)
            legacyEvent == NextEvent.SLIGHT_TURN ||
                legacyEvent == NextEvent.ON_RAMP ||
                legacyEvent == NextEvent.OFFRAMP ||
                legacyEvent == NextEvent.FORK ||
                legacyEvent == NextEvent.MERGE ->
                sided(legacySide, 4, 5)
            legacyEvent == NextEvent.SHARP_TURN ->
                sided(legacySide, 6, 7)
            legacyEvent == NextEvent.U_TURN ->
                sided(legacySide, 8, 19)
            legacyEvent == NextEvent.STRAIGHT -> 9
            legacyEvent == NextEvent.ROUNDABOUT_ENTER -> 11
            legacyEvent == NextEvent.ROUNDABOUT_EXIT ||
                legacyEvent == NextEvent.ROUNDABOUT_ENTER_AND_EXIT -> 12
            legacyEvent == NextEvent.DESTINATION -> 15
            else -> 0
        }

        // Distance source: prefer the current step's remaining distance from NavigationCurrentPosition,
        // otherwise fall back to the next-turn distance event.
        val stepDistance = pos?.stepDistance?.distance?.takeIf { it.hasMeters() }?.meters
        val altMeters = snapshot.nextTurnDistance?.payload?.takeIf { it.hasDistanceMeters() }?.distanceMeters
        // A step distance of 0 still beats the next-turn distance, because only an absent value
        // falls through.
        val meters = stepDistance ?: altMeters

        // A known cluster status other than 1 means no active guidance.
        val status = snapshot.clusterStatus?.payload?.status?.number
        // This check runs before lanes are built, so an inactive status suppresses even a
        // lane-only frame.
        if (status != null && status != 1) return null

        val lanes = laneIcons(firstStep?.lanesList ?: emptyList())

        // A zero icon or a missing or negative distance drops the maneuver but not the lanes; a
        // distance of exactly 0 still counts as usable.
        if (icon != 0 && meters != null && meters >= 0) {
            return JaecooCarLan.Guidance(
                icon,
                meters,
                snapshot.currentRoadName,
                snapshot.nextRoadName,
                lanes
            )
        }
        // Lane-only frame when there is no usable maneuver or distance.
        return if (lanes.isNotEmpty()) JaecooCarLan.Guidance(0, 0, "", "", lanes) else null
    }
}
