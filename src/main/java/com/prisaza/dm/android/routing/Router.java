package com.prisaza.dm.android.routing;

import android.util.Log;

import com.prisaza.dm.android.routing.datatypes.Edge;
import com.prisaza.dm.android.routing.datatypes.Point;
import com.prisaza.dm.android.routing.jni.RouterAPIProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Entry point of routing: computes routes between points on the map's routing graph and hands the
 * graph out as a whole. Points are in display coordinates with integer floors.
 */
public class Router {
    private static final String TAG = "sdk::Router";

    /**
     * Height of one floor in map units. MapView sets it from the engine, so that route floors map
     * to the same heights the map uses.
     */
    public static float FLOOR_HEIGHT;

    /**
     * Splits a path into the parts of a Route.
     */
    public interface RouteBuilder {
        /**
         * edges.get(k) joins points.get(k) and points.get(k + 1). binder may be null.
         */
        Route buildRoute(Binder binder, List<Point> points, List<Edge> edges);
    }

    /**
     * Binds route points to halls and stands of the venue. A null result means the point is in no
     * hall, or near no stand.
     */
    public interface Binder {
        Long BindToHall(Point point);

        /**
         * standVisions holds the stands already seen along the route; a newly seen stand may be
         * recorded on part.
         */
        Long BindToStand(Point point, Set<Long> standVisions, Route.Part part);
    }

    private Router() {
    }

    /**
     * Computes the shortest route from the graph node nearest to start to the one nearest to end,
     * each looked for on the point's own floor. The result holds the path's points and edges,
     * its length and its route parts with their descriptions. Without a route (no path joins the
     * two nodes) the result has no points, no parts and length 0; it is never null. Needs an
     * initialized router.
     */
    public static MapRouteInfo CalculateRouteBetweenPoints(Point start, Point end) {
        MapRouteInfo routeInfo = new MapRouteInfo();
        routeInfo.startPoint = start;
        routeInfo.endPoint = end;

        List<Point> points = new ArrayList<>();
        List<Edge> edges = new ArrayList<>();
        double length = RouterAPIProvider.getInstance().findPath(start, end, points, edges);
        if (length < 0) {
            Log.w(TAG, "No route between " + start + " and " + end);
            return routeInfo;
        }

        routeInfo.points = points;
        routeInfo.edges = edges;
        routeInfo.length = length;
        routeInfo.setRoute(new DefaultRouteBuilder().buildRoute(null, points, edges));
        return routeInfo;
    }

    /**
     * Returns the routing graph as a Route with one part per edge: the part holds the edge's two
     * end points, its weight and type, and the floors it leaves and enters. Needs an initialized
     * router.
     */
    public static Route GetWholeGraph() {
        Route route = new Route();
        for (Edge edge : RouterAPIProvider.getInstance().getEdges()) {
            Route.Part part = new Route.Part();
            part.addPoint(edge.getSource());
            part.addPoint(edge.getTarget());
            part.setWeight(edge.getWeight());
            part.setType(edge.getType());
            part.setLeaveFloorId(edge.getSource().getFloor());
            part.setEnterFloorId(edge.getTarget().getFloor());
            route.addPart(part);
        }
        return route;
    }
}
