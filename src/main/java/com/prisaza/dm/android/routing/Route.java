/*
 * Models a route as an ordered list of parts. Each part is a run of points with a weight, a kind,
 * a turn direction, an edge type, and the floors and buildings it leaves and enters. A route
 * builder fills the mutable parts step by step, and the predicate methods derive floor and
 * building transitions from those fields. The hall and stand setters are aliases that store into
 * the building and room fields. getParts returns the live internal list, so adding to it changes
 * the route.
 */
package com.prisaza.dm.android.routing;

import com.prisaza.dm.android.routing.datatypes.Point;

import java.util.ArrayList;
import java.util.List;

public class Route {
    private ArrayList<Part> _parts;

    public Route() {
        _parts = new ArrayList<>();
    }

    public void addPart(Part part) {
        _parts.add(part);
    }

    public ArrayList<Part> getParts() {
        return _parts;
    }

    public static class Part {
        // turn directions
        public static int TURN_NONE = 1;
        /**
         * Turn codes; every new part starts at TURN_NONE.
         */
        public static int TURN_LEFT = 2;
        public static int TURN_RIGHT = 3;
        // where is part of route
        public static int ROUTE_KIND_ON_WAY = 1;
        /**
         * Kind codes; every new part starts as ROUTE_KIND_ON_WAY.
         */
        public static int ROUTE_KIND_ARRIVAL = 2;
        public static int ROUTE_KIND_ARRIVED = 3;
        public static int ROUTE_KIND_DEPARTURE = 4;
        // z offset
        public static float Z_OFFSET = 0.05f;
        // members
        public Long _roomId = null;
        public Long _leaveBuildingId = null, _enterBuildingId = null;
        /**
         * Floor ids default to 0, so a part whose floors are never set reports no floor change.
         */
        public int _leaveFloorId, _enterFloorId;

        /**
         * Edge type, compared with Edge constants such as EDGE_STAIR and EDGE_LIFT; it is 0 until
         * set.
         */
        private int _type;
        private int _kind = ROUTE_KIND_ON_WAY;
        private int _turn = TURN_NONE;
        /**
         * Edge weight stored when the part is closed; it is 0 until set.
         */
        private double _weight;
        private ArrayList<Point> _points = new ArrayList<>();

        // public
        // route state
        public boolean IsChangingBuilding() {
            // Uses the null-aware equals below: two nulls mean no change, and a null paired with
            // an id means a change.
            return !equals(_leaveBuildingId, _enterBuildingId);
        }

        public boolean IsChangingFloor() {
            return _leaveFloorId != _enterFloorId;
        }

        public boolean IsEnteringBuilding() {
            return _enterBuildingId != null;
        }

        /**
         * True only for a strictly lower entered floor; equal floors make both this and IsGoingUp
         * false.
         */
        public boolean IsGoinDown() {
            return _enterFloorId < _leaveFloorId;
        }

        public boolean IsGoingUp() {
            return _leaveFloorId < _enterFloorId;
        }

        public boolean IsLeavingBuilding() {
            return _leaveBuildingId != null;
        }

        // public
        // route mutation
        public void addPoint(Point point) {
            _points.add(point);
        }

        // public
        // route information
        public Long getEnterBuildingId() {
            return _enterBuildingId;
        }

        public int getEnterFloorId() {
            return _enterFloorId;
        }

        public Point getFirstPoint() {
            if (_points.isEmpty()) {
                return null;
            } else {
                return _points.get(0);
            }
        }

        /**
         * Lowest floor among the points, so points on floors 3 and 1 give 1. An empty part returns
         * Integer.MAX_VALUE.
         */
        public int getFloor() {
            int min = Integer.MAX_VALUE;

            for (Point point : _points) {
                min = Math.min(min, point.getFloor());
            }

            return min;
        }

        public Long getLeaveBuildingId() {
            return _leaveBuildingId;
        }

        public int getLeaveFloorId() {
            return _leaveFloorId;
        }

        public Long getRoomId() {
            return _roomId;
        }

        public int getRouteKind() {
            return _kind;
        }

        /**
         * Returns the live list, so changes to it alter the part.
         */
        public List<Point> getRoutePoints() {
            return _points;
        }

        public int getTurnDirection() {
            return _turn;
        }

        public int getType() {
            return _type;
        }

        public double getWeight() {
            return _weight;
        }

        // public
        // route builder information
        public void setEnterBuildingId(Long id) {
            _enterBuildingId = id;
        }

        public void setEnterFloorId(int id) {
            _enterFloorId = id;
        }

        public void setEnterHallId(Long id) {
            setEnterBuildingId(id);
        }

        public void setLeaveBuildingId(Long id) {
            _leaveBuildingId = id;
        }

        public void setLeaveFloorId(int id) {
            _leaveFloorId = id;
        }

        public void setLeaveHallId(Long id) {
            setLeaveBuildingId(id);
        }

        public void setRoomId(Long id) {
            _roomId = id;
        }

        public void setRouteKind(int kind) {
            _kind = kind;
        }

        /**
         * Stand ids share the room field, so setStandId and setRoomId overwrite each other.
         */
        public void setStandId(Long id) {
            setRoomId(id);
        }

        public void setTurnDirection(int direction) {
            _turn = direction;
        }

        public void setType(int type) {
            _type = type;
        }

        public void setWeight(double weight) {
            _weight = weight;
        }

        // internal
        private static boolean equals(Long i1, Long i2) {
            // Compares values, not references: null equals only null, and two separately boxed
            // 1000 values are equal.
            if (i1 != null) {
                return i1.equals(i2);
            } else {
                return i1 == i2;
            }
        }

        @Override
        public String toString() {
            // Lists the entered value before the left one for both building and floor.
            return "{ Type: " + _type + "; Weight: " + _weight + "; Room:" + _roomId + "; Building:" + _enterBuildingId + "," + _leaveBuildingId + "; Floor:" + _enterFloorId + "," + _leaveFloorId + "}";
        }

    }
}
