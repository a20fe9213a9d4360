/*
 * Splits a routed path, given as points joined by edges (edges[i] links points[i] and
 * points[i+1]), into a list of Route.Part segments. A new part starts where the route leaves a
 * floor, where it arrives on a new floor, where the edge type changes while moving between floors,
 * or where a point binds to a different building. Each part collects its points, a running weight
 * summed from its edges, and the floor, building, type or room ids that mark its ends. Building
 * and room ids come from the bind helpers, which take the Scene passed in.
 */
package com.prisaza.dm.android.utils;

import android.util.Log;

import com.prisaza.dm.android.routing.Route;
import com.prisaza.dm.android.routing.datatypes.Edge;
import com.prisaza.dm.android.routing.datatypes.Point;

import java.util.ArrayList;
import java.util.List;

public class RouteSplitter
{
    private static final String TAG = "sdk::RouteSplitter";

    /**
     * bindToBuilding and bindToRoom differ only in the type code passed to bindToType. splitPath
     * treats a null id as staying in the current building.
     */
    private static Long bindToBuilding(Scene scene, Point point) {
        return RouteSplitter.bindToType(scene, point, 0);
    }

    private static Long bindToRoom(Scene scene, Point point) {
        return RouteSplitter.bindToType(scene, point, 6);
    }

    private static Long bindToType(Scene scene, Point point, int type) {
        return null;
    }

    private static void logDebug(String message) {
        Log.d(RouteSplitter.TAG, message);
    }

    private static void logInfo(String message) {
        Log.i(RouteSplitter.TAG, message);
    }

    private static void logWarning(String message) {
        Log.w(RouteSplitter.TAG, message);
    }

    private static void logError(String message) {
        Log.e(RouteSplitter.TAG, message);
    }

    /**
     * A null list gives an empty result instead of an exception; otherwise both lists are copied
     * to arrays for the array overload.
     */
    public static List<Route.Part> splitPath(Scene scene, List<Point> points, List<Edge> edges) {
        if (points == null || edges == null) {
            return new ArrayList<>();
        }
        return RouteSplitter.splitPath(scene, points.toArray(new Point[0]), edges.toArray(new Edge[0]));
    }

    /**
     * Requires edges.length >= points.length - 1, since each step reads edges[edgeIndex]. Fewer
     * than two points give an empty list.
     */
    public static List<Route.Part> splitPath(Scene scene, Point[] points, Edge[] edges) {
        ArrayList<Route.Part> parts = new ArrayList<Route.Part>();
        if (points.length >= 2) {
            Route.Part part = new Route.Part();
            parts.add(part);
            int lastIndex = points.length - 1;
            // With exactly two points there is one edge, so the result is one part holding both
            // points, that edge's weight and type, and the room bound to the end point.
            if (lastIndex == 1) {
                for (int i = 0; i < points.length; ++i) {
                    part.addPoint(points[i]);
                }
                part.setWeight(edges[0].getWeight());
                part.setType(edges[0].getType());
                part.setRoomId(RouteSplitter.bindToRoom(scene, points[lastIndex]));
            } else {
                int pointIndex = 1;
                int edgeIndex = 0;
                // set while the route passes between two floors
                boolean changingFloor = false;
                Point point = points[0];
                int floor = point.getFloor();
                int type = edges[0].getType();
                Long buildingId = RouteSplitter.bindToBuilding(scene, point);
                part.addPoint(point);
                // Running weight of the current part; it restarts from the current edge's weight,
                // or from 0, whenever a new part begins.
                double weight = 0.0;
                Point nextPoint;
                Long nextBuildingId;
                // Each step consumes one edge from point to nextPoint. Example with A and B on
                // floor 0, C and D on floor 1, and edge weights 1, 2 and 3: the first step adds B
                // to part 1 (weight 1). The second step leaves the floor, so part 1 gets C
                // projected onto floor 0 and part 2 becomes [B, C] with weight 2. The third step
                // arrives back on one floor, so part 3 becomes [C, D] with weight 3.
                for (int remaining = lastIndex; remaining > 0; --remaining) {
                    nextPoint = points[pointIndex];
                    Edge edge = edges[edgeIndex];
                    weight += edge.getWeight();
                    int nextFloor = nextPoint.getFloor();
                    int nextType = edge.getType();
                    nextBuildingId = RouteSplitter.bindToBuilding(scene, nextPoint);
                    if (nextFloor == floor) {
                        // The previous step moved between floors and this one stays on a floor, so
                        // the transition part closes with the floor it entered. A new walking part
                        // starts at the shared point, with the current edge's weight.
                        if (changingFloor) {
                            // change floor
                            part.setEnterFloorId(floor);
                            part = new Route.Part();
                            parts.add(part);
                            part.addPoint(point);
                            weight = edge.getWeight();
                            changingFloor = false;
                        } else {
                            // A building change needs a non-null id that differs from the last
                            // one. Both ids are recorded, and unless this is the final edge the
                            // part closes at nextPoint. The new part then also starts with
                            // nextPoint, which is added below.
                            if (nextBuildingId != null && !nextBuildingId.equals(buildingId)) {
                                part.setLeaveBuildingId(buildingId);
                                part.setEnterBuildingId(nextBuildingId);
                                if (remaining > 1) {
                                    part.addPoint(nextPoint);
                                    part.setWeight(weight);
                                    part = new Route.Part();
                                    parts.add(part);
                                    weight = 0.0;
                                }
                            }
                        }
                    } else if (!changingFloor) {
                        // Ends the walking part at nextPoint's x and y, kept on the old floor, so
                        // it stays on one level. The transition part then starts at the last point
                        // before the change.
                        part.addPoint(new Point(nextPoint.getX(), nextPoint.getY(), floor));
                        part = new Route.Part();
                        parts.add(part);
                        part.addPoint(point);
                        part.setLeaveFloorId(floor);
                        part.setType(nextType);
                        type = nextType;
                        weight = edge.getWeight();
                        floor = nextFloor;
                        changingFloor = true;
                    } else {
                        // Still moving between floors: a different edge type starts another
                        // transition part, while the same type only extends the current one and
                        // updates the floor.
                        if (nextType != type) {
                            part.setEnterFloorId(floor);
                            part = new Route.Part();
                            parts.add(part);
                            part.addPoint(point);
                            part.setLeaveFloorId(floor);
                            part.setType(nextType);
                            type = nextType;
                            weight = edge.getWeight();
                            floor = nextFloor;
                        } else {
                            floor = nextFloor;
                        }
                    }
                    // Runs in every branch, so nextPoint always ends the current part, and the
                    // part's weight is refreshed after each edge.
                    part.addPoint(nextPoint);
                    part.setWeight(weight);
                    point = nextPoint;
                    // A null id keeps the last known building, so points that bind to nothing do
                    // not count as leaving a building.
                    if (nextBuildingId != null) {
                        buildingId = nextBuildingId;
                    }
                    ++pointIndex;
                    ++edgeIndex;
                }
            }
        }
        return parts;
    }

    public static class Scene
    {
    }

}
