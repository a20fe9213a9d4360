/*
 * Turns one Route.Part into a short instruction sentence. Each phrase comes from a Localization
 * lookup by key, with an English template as the default. The phrase is then wrapped by the part
 * format template, which by default appends a period and a space. A part may get a turn phrase
 * first. After it comes exactly one of these: a floor-change phrase chosen by direction and edge
 * type, an arrival phrase, or a walk phrase whose distance is the part weight scaled by
 * metersPerWeight.
 */
package com.prisaza.dm.android.routing;

import com.prisaza.dm.android.routing.datatypes.Edge;

public class DefaultDescriber implements Describer {
    public static final String kQueueName = "hdm::routing::DefaultDescriber";

    /**
     * Localization keys, each passed to Localization.get together with the default template of
     * matching name below.
     */
    public static final String kKeyPartFormat  = "hdm.routing.describer.PartFormat",
            kKeyTurnLeft    = "hdm.routing.describer.TurnLeft",
            kKeyTurnRight   = "hdm.routing.describer.TurnRight",
            kKeyGoUp        = "hdm.routing.describer.GoUp",
            kKeyGoUpStair   = "hdm.routing.describer.GoUp.Stair",
            kKeyGoUpLift    = "hdm.routing.describer.GoUp.Lift",
            kKeyGoDown      = "hdm.routing.describer.GoDown",
            kKeyGoDownStair = "hdm.routing.describer.GoDown.Stair",
            kKeyGoDownLift  = "hdm.routing.describer.GoDown.Lift",
            kKeyLeavingHall = "hdm.routing.describer.LeavingHall",
            kKeyEnteringHall= "hdm.routing.describer.EnteringHall",
            kKeyArrivied    = "hdm.routing.describer.Arrived",
            kKeyWalkToStand = "hdm.routing.describer.WalkToStand",
            kKeyWalk        = "hdm.routing.describer.Walk";

    /**
     * Default scale from route weight to meters; 1.0 makes one unit of weight one meter.
     */
    public static final double kMetersPerWeight = 1.0;

    /**
     * Floor templates format the entered floor id with %d, so that argument must stay an int. Walk
     * templates format meters with %.0f, which rounds, so 12.6 prints as 13.
     */
    public static final String kPartFormat = "%s. ",
            kGoUp           = "Go up to the floor %d",
            kGoUpStair      = "Go up the stair to the floor %d",
            kGoUpLift       = "Go up the lift to the floor %d",
            kGoDown         = "Go down to the floor %d",
            kGoDownStair    = "Go down the stair to the floor %d",
            kGoDownLift     = "Go down the lift to the floor %d",
            kWalkToStand    = "Walk %.0f meters to Stand %s",
            kWalk           = "Walk %.0f meters",
            kTurnLeft       = "Turn left",
            kTurnRight      = "Turn right",
            kLeavingHall    = "Leaving %s",
            kEnteringHall   = "Entering %s",
            kArrived        = "You are arriving";

    private double _metersPerWeight = kMetersPerWeight;
    private Localization _localization;

    public DefaultDescriber() {
        _localization = new Localization();
    }

    /**
     * Scales every walk distance. For example, with 0.5, a part of weight 40 is described as Walk
     * 20 meters.
     */
    public DefaultDescriber(double metersPerWeight) {
        _metersPerWeight = metersPerWeight;
        _localization = new Localization();
    }

    @Override
    public String describe(Route.Part part) {
        StringBuilder sb = new StringBuilder();
        // Fetched once and applied to each phrase, so a part with both a turn and a walk gives two
        // sentences, as in "Turn left. Walk 13 meters. ".
        String formatPart = _localization.get(kKeyPartFormat, kPartFormat);

        // direction
        if (part.getTurnDirection() == Route.Part.TURN_LEFT) {
            sb.append(String.format(formatPart, _localization.get(kKeyTurnLeft, kTurnLeft)));
        } else if (part.getTurnDirection() == Route.Part.TURN_RIGHT) {
            sb.append(String.format(formatPart, _localization.get(kKeyTurnRight, kTurnRight)));
        }

        // A floor change takes priority: a part that changes floor is never described as arrived
        // or as a walk, even if its kind is ARRIVED.
        if (part.IsChangingFloor()) {
            // going up or down
            String instruction;
            // The edge type picks the stair, lift or generic template, and the floor shown is the
            // entered floor. When the floors differ and the part is not going up, the else branch
            // treats it as going down.
            if (part.IsGoingUp()) {
                String key = kKeyGoUp;
                String val = kGoUp;

                if (part.getType() == Edge.EDGE_STAIR) {
                    key = kKeyGoUpStair;
                    val = kGoUpStair;
                } else if (part.getType() == Edge.EDGE_LIFT) {
                    key = kKeyGoUpLift;
                    val = kGoUpLift;
                }

                instruction = String.format(_localization.get(key, val), part.getEnterFloorId());
            } else {
                String key = kKeyGoDown;
                String val = kGoDown;

                if (part.getType() == Edge.EDGE_STAIR) {
                    key = kKeyGoDownStair;
                    val = kGoDownStair;
                } else if (part.getType() == Edge.EDGE_LIFT) {
                    key = kKeyGoDownLift;
                    val = kGoDownLift;
                }

                instruction = String.format(_localization.get(key, val), part.getEnterFloorId());
            }

            sb.append(String.format(formatPart, instruction));

        } else if (part.getRouteKind() == Route.Part.ROUTE_KIND_ARRIVED) {
            sb.append(String.format(formatPart, _localization.get(kKeyArrivied, kArrived)));

        } else {
            // walk
            double meters = part.getWeight() * _metersPerWeight;
            String instruction;

            instruction = String.format(_localization.get(kKeyWalk, kWalk), meters);

            sb.append(String.format(formatPart, instruction));
        }

        return sb.toString();
    }


}
