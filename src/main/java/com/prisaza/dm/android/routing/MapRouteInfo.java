/*
 * Holds a computed route together with its start and end points, raw path points and edges,
 * per-part descriptions, length and ids. setRoute stores a Route and appends one DefaultDescriber
 * sentence per part to pointDescriptions, so part i matches description i only while the list
 * started empty. The index getters return null when out of range. toString logs every point, edge
 * and description at info level, then returns Object's default string.
 */
package com.prisaza.dm.android.routing;

import android.util.Log;

import com.prisaza.dm.android.routing.datatypes.Edge;
import com.prisaza.dm.android.routing.datatypes.Point;

import java.util.ArrayList;
import java.util.List;

public class MapRouteInfo {
    public static String TAG = "MapRouteInfo";

    public Point startPoint = new Point();
    public Point endPoint = new Point();
    public List<Point> points = new ArrayList<>();
    public List<Edge> edges = new ArrayList<>();
    public List<String> pointDescriptions = new ArrayList<>();
    public List<Long> lineIds = new ArrayList<>();
    public long pointSetId = -1;
    public double length = 0;

    public Route route = new Route();

    public static void ld(String message) {
        Log.d(TAG, message);
    }
    public static void lv(String message) {
        Log.v(TAG, message);
    }
    public static void li(String message) {
        Log.i(TAG, message);
    }

    public List<Edge> getEdges() {
        return edges;
    }

    public Point getEndPoint() {
        return endPoint;
    }

    public double getLength() {
        return length;
    }

    /**
     * Counts route parts, not path points.
     */
    public long getPathCount() {
        return route.getParts().size();
    }

    public List<Point> getPathPoints() {
        return points;
    }

    /**
     * Returns the first point of the part at index, not points.get(index). It returns null when
     * that part is missing or has no points.
     */
    public Point getPointAtIndex(int index) {
        if (route.getParts().size() > index && !route.getParts().get(index).getRoutePoints().isEmpty()) {
            return route.getParts().get(index).getFirstPoint();
        } else {
            return null;
        }
    }

    public String getPointDescriptionAtIndex(int index) {
        if (pointDescriptions.size() > index) {
            return pointDescriptions.get(index);
        } else {
            return null;
        }
    }

    public List<String> getPointDescriptions() {
        return pointDescriptions;
    }

    public Route getRoute() {
        return route;
    }

    public Point getStartPoint() {
        return startPoint;
    }

    /**
     * Descriptions are appended, not replaced, so a second call leaves the earlier descriptions
     * ahead of the new ones.
     */
    public void setRoute(Route value) {
        route = value;

        Describer describer = new DefaultDescriber();

        for (Route.Part route_part : route.getParts()) {
            String pointDescription = describer.describe(route_part);
            pointDescriptions.add(pointDescription);
        }

    }

    @Override
    public String toString() {
        li("Route length: " + length);

        li("Points: " + points.size());
        for (Point point : points) {
            // Map Z is the floor times Router.FLOOR_HEIGHT, so floor 2 gives 2 * FLOOR_HEIGHT.
            li("Route point: " + point + " Map point: { " + point.getX() + ", " + point.getY() + ", " + (point.getFloor() * Router.FLOOR_HEIGHT) + " }");
        }

        for (Edge edge : edges) {
            li("Route edge: " + edge);
        }

        for (String pointDescription : pointDescriptions) {
            li("Route point description : " + pointDescription);
        }

        return super.toString();
    }
}
