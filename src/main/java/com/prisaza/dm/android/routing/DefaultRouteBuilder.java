/*
 * Splits a path of points joined by edges into Route parts that a describer turns into directions.
 * A departure part starts the route. New parts open when the path changes floor, switches edge
 * type during a floor change, returns to one floor, turns sharply after enough walking, or moves
 * between halls reported by an optional Binder. Edge weight builds up in pathLength and becomes a
 * part's weight when that part is closed. A path of three or more points always ends with an
 * ARRIVED part holding the final point.
 */
package com.prisaza.dm.android.routing;

import android.util.Log;

import com.prisaza.dm.android.routing.datatypes.Edge;
import com.prisaza.dm.android.routing.datatypes.Point;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DefaultRouteBuilder implements Router.RouteBuilder {
    /**
     * Defaults for the stand distance, the minimum weight before a turn is reported, and the turn
     * setting. The constructor passes the third through Math.cos as radians, so the default 0.5
     * becomes a cosine of about 0.878.
     */
    public static final double kMaxStandDist = 20,
            kMinWalkWeight = 1,
            kMaxTurnAngleCos = 0.5;

    public double _maxStandDist;
    public double _minWalkWeight;
    /**
     * A bend whose normalized dot product is at or below this value counts as a turn. With the
     * default, about 0.878, bends of roughly 28.6 degrees or more qualify.
     */
    public double _maxTurnAngleCos;

    private static final String LOG_TAG = "DefaultRouteBuilder";

    public static void ld(String message) {
        Log.d(LOG_TAG, message);
    }
    public static void lv(String message) {
        Log.v(LOG_TAG, message);
    }
    public static void li(String message) {
        Log.i(LOG_TAG, message);
    }

    /**
     * Each shorter constructor fills the next missing parameter with its default.
     */
    public DefaultRouteBuilder() {
        this(kMaxStandDist);
    }

    public DefaultRouteBuilder(double maxStandDist) {
        this(maxStandDist, kMinWalkWeight);
    }

    public DefaultRouteBuilder(double maxStandDist, double minWalkWeight) {
        this(maxStandDist, minWalkWeight, kMaxTurnAngleCos);
    }

    public DefaultRouteBuilder(double maxStandDist, double minWalkWeight, double maxTurnAngle) {
        _maxStandDist = maxStandDist;
        _minWalkWeight = minWalkWeight;
        _maxTurnAngleCos = Math.cos(maxTurnAngle);
    }

    /**
     * Both helpers return null when no binder is given, so every hall lookup then counts as
     * outside any hall.
     */
    private Long bindToHall(Router.Binder binder, Point point) {
        return (binder == null ? null : binder.BindToHall(point));
    }

    private Long bindToStand(Router.Binder binder, Point point, Set<Long> standVisions, Route.Part part) {
        return (binder == null ? null : binder.BindToStand(point, standVisions, part));
    }

    /**
     * Null lists give an empty route; otherwise both lists are copied to arrays for the array
     * overload.
     */
    @Override
    public Route buildRoute(Router.Binder binder, List<Point> points, List<Edge> edges) {
        if (points != null && edges != null) {
            return buildRoute(binder, points.toArray(new Point[]{}), edges.toArray(new Edge[]{}));
        } else {
            return new Route();
        }
    }

    /**
     * Expects edges[k] to join points[k] and points[k+1]. edges[0] is read directly, and later
     * indexes are clamped to the last edge. Fewer than three points give an empty route.
     */
    public Route buildRoute(Router.Binder binder, Point[] points, Edge[] edges) {
        Route route = new Route();
        if (points.length < 3) {
            return route;
        }

        // Stand ids collected during this build and passed to every BindToStand call.
        Set<Long> standVisions = new HashSet<Long>();

        double pathLength = 0;
        Route.Part part = new Route.Part();
        part.setRouteKind(Route.Part.ROUTE_KIND_DEPARTURE);
        route.addPart(part);

        Point prev = points[0];

        part.addPoint(prev);

        int floor = prev.getFloor();
        Long startHall = bindToHall(binder, prev);
        // A missing start hall becomes 0, the value used throughout for being outside any hall.
        long leaveHall = (startHall != null ? startHall : 0);
        Long curLeaveHall = bindToStand(binder, prev, standVisions, part);

        // The first segment is handled before the loop because turn detection needs prev, cur and
        // next. If it changes floor, the departure part itself becomes the floor-change part.
        Point cur = points[1];
        part.addPoint(cur);

        // The first edge's weight starts the running length.
        pathLength = edges[0].getWeight();

        int newFloor = cur.getFloor();

        boolean changeFloor = false;

        if (floor != newFloor) { // change floors
            changeFloor = true;

            part.setLeaveFloorId(floor);
            part.setEnterFloorId(newFloor);
            part.setType(edges[0].getType());

            floor = newFloor;
        } else {
            curLeaveHall = bindToHall(binder, cur);

            if (curLeaveHall != null) {
                // leaveHall is a long and curLeaveHall a Long, so this comparison unboxes and
                // compares values.
                if (leaveHall == curLeaveHall) {
                    // nothing to do
                } else {
                    // Crossing into another hall closes the departure part with the first edge's
                    // weight. It then opens an empty part without cur, which gets its points from
                    // the loop.
                    part.setWeight(pathLength);
                    pathLength = 0;

                    bindToStand(binder, cur, standVisions, part);
                    part.setLeaveHallId(leaveHall);
                    leaveHall = curLeaveHall;
                    part.setEnterHallId(leaveHall);

                    part = new Route.Part(); // next part
                    route.addPart(part);
                }
            } else {
                // check for no longer inside a building
                if (leaveHall != 0) { // 0 is assumed NO_BUILDING
                    part.setWeight(pathLength);
                    pathLength = 0;

                    bindToStand(binder, cur, standVisions, part);
                    part.setLeaveHallId(leaveHall);
                    leaveHall = 0; // 0 is assumed not to be part of building id-space

                    part = new Route.Part(); // next part
                    route.addPart(part);
                }
            }
        }


        // i indexes the next point and j the edge from cur to next. With 5 points and 4 edges, j
        // runs 1 to 3; with only 2 edges, every pass from j = 2 on reads edges[1].
        for (int i = 2, j = 1; i < points.length; ) {
            Edge edge = edges[Math.min(j, edges.length - 1)];

            Point next = points[i];

            int cFloor = next.getFloor();

            if (floor != cFloor) { // change floors
                // First edge of a floor change: close the walking part, then open one that starts
                // at cur and holds both floors and the edge type.
                if (!changeFloor) {
                    changeFloor = true;

                    part.setWeight(pathLength);
                    pathLength = 0;

                    part = new Route.Part();
                    route.addPart(part);

                    part.addPoint(cur);
                    part.setLeaveFloorId(floor);
                    part.setEnterFloorId(cFloor);
                    part.setType(edge.getType());
                }

                // Within a floor change, a new edge type, such as stairs followed by a lift,
                // closes the current part and starts another at cur.
                if (edge.getType() != part.getType()) {
                    // change type
                    part.setWeight(pathLength);
                    pathLength = 0;

                    part = new Route.Part(); // next part
                    route.addPart(part);

                    part.addPoint(cur);
                    part.setLeaveFloorId(floor);
                    part.setEnterFloorId(cFloor);
                    part.setType(edge.getType());
                }

                // Consecutive floor-change edges of one type merge into one part whose entered
                // floor advances. Going from floor 1 to 2 to 3 gives one part leaving 1 and
                // entering 3.
                part.setEnterFloorId(cFloor);
                floor = cFloor;
            } else {
                // Back on a single floor: close the floor-change part and start a walking part at
                // cur, with the hall looked up again for cur.
                if (changeFloor) {
                    changeFloor = false;

                    part.setWeight(pathLength);
                    pathLength = 0;

                    part.setEnterFloorId(floor);

                    part = new Route.Part();
                    route.addPart(part);

                    part.addPoint(cur);
                    curLeaveHall = bindToHall(binder, cur);

                    if (curLeaveHall != null) {
                        leaveHall = curLeaveHall;
                    } else {
                        leaveHall = 0;
                    }
                }

                // check direction
                boolean turned = false;

                // Turns are checked only when both the coming edge and the walk so far reach
                // _minWalkWeight. Only X and Y are used. Dividing by the product of the lengths
                // makes dot the cosine and det the sine of the bend. If two consecutive points
                // coincide, mag is 0, dot becomes NaN and no turn is recorded.
                if (edge.getWeight() >= _minWalkWeight && pathLength >= _minWalkWeight) {
                    Point v1 = new Point(cur.getX() - prev.getX(),
                            cur.getY() - prev.getY());
                    Point v2 = new Point(next.getX() - cur.getX(),
                            next.getY() - cur.getY());

                    double dot = v1.getX() * v2.getX() + v1.getY() * v2.getY();
                    double det = v1.getX() * v2.getY() - v2.getX() * v1.getY();
                    double mag = Math.sqrt(v1.getX() * v1.getX() + v1.getY() * v1.getY())
                            * Math.sqrt(v2.getX() * v2.getX() + v2.getY() * v2.getY());
                    det /= mag;
                    dot /= mag;

                    // Example: with v1 = (1,0) and v2 = (0,1), dot is 0, which is at or below the
                    // threshold, and det is 1, giving TURN_LEFT. With v2 = (0,-1), det is -1,
                    // giving TURN_RIGHT. The turn is stored on the part that starts at cur.
                    if (dot <= _maxTurnAngleCos) {
                        // start a new part only if the path so far is long enough
                        if (pathLength >= _minWalkWeight) {
                            part.setWeight(pathLength);
                            pathLength = 0;

                            part = new Route.Part();  // next part
                            route.addPart(part);

                            part.addPoint(cur);
                        }

                        part.setTurnDirection((det < 0) ? Route.Part.TURN_RIGHT : Route.Part.TURN_LEFT);
                        turned = true;
                    }
                }

                // check for change in buildings
                curLeaveHall = bindToHall(binder, next);

                if (curLeaveHall != null) {
                    if (leaveHall == curLeaveHall) {
                        // nothing to do
                    } else {
                        // Without a turn, a hall change closes the part at cur and starts a new
                        // one that enters the new hall. After a turn, the part just opened at cur
                        // records the leave and enter halls instead, with no second split.
                        if (!turned) {
                            part.setWeight(pathLength);
                            pathLength = 0;

                            bindToStand(binder, cur, standVisions, part);
                            part.setLeaveHallId(leaveHall);
                            leaveHall = curLeaveHall;

                            part = new Route.Part(); // next part
                            route.addPart(part);

                            part.setEnterHallId(leaveHall);
                            part.addPoint(cur);
                        } else {
                            part.setLeaveHallId(leaveHall);
                            leaveHall = curLeaveHall;
                            part.setEnterHallId(leaveHall);
                        }
                    }
                } else {
                    // Leaving all halls uses the same split rule. Here only the leave hall is
                    // recorded, on the new part when there was no turn, and leaveHall resets to 0.
                    if (leaveHall != 0) { // 0 is assumed NO_BUILDING
                        if (!turned) {
                            part.setWeight(pathLength);
                            pathLength = 0;

                            bindToStand(binder, cur, standVisions, part);

                            part = new Route.Part(); // next part
                            route.addPart(part);

                            part.setLeaveHallId(leaveHall);
                            part.addPoint(cur);
                        } else {
                            part.setLeaveHallId(leaveHall);
                        }

                        leaveHall = 0; // 0 is assumed not to be part of building id-space
                    }
                }
            }

            // The cur-to-next weight is added after any split, so it counts toward the part that
            // now holds next.
            pathLength += edge.getWeight();

            part.addPoint(next);

            prev = cur;
            cur = next;
            ++i;
            ++j;
        }

        // The open part is marked ARRIVAL only if it holds weight that was not yet closed; a route
        // that ends right after a split keeps that part's kind.
        if (pathLength > 0) {
            part.setWeight(pathLength);
            part.setRouteKind(Route.Part.ROUTE_KIND_ARRIVAL);
        }

        // The final ARRIVED part holds only the last point, and DefaultDescriber turns it into the
        // arrival sentence.
        part = new Route.Part(); // next part
        route.addPart(part);
        part.setRouteKind(Route.Part.ROUTE_KIND_ARRIVED);
        part.addPoint(points[points.length - 1]);

        return route;
    }
}
