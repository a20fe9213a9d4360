/*
 * Exercises routing over the sample map's graph from start to finish. It covers route length and
 * turn-by-turn text, drawing a route into the native engine and cancelling it, the order of a
 * tour, and how RouteSplitter cuts a path into walk, stair and lift parts. Points are given in
 * display metres with a floor, turned into API coordinates by api(). Drawn objects are read back
 * from the engine by id as flat x, y, z arrays.
 */
package com.prisaza.dm.android.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.prisaza.dm.android.MapSDK;
import com.prisaza.dm.android.SdkTestSupport;
import com.prisaza.dm.android.engine.NativeAPIImpl;
import com.prisaza.dm.android.engine.NativeAPIImpl.CustomObject;
import com.prisaza.dm.android.mapsdk.MapView;
import com.prisaza.dm.android.mapsdk.RoutingPathFeature;
import com.prisaza.dm.android.mapsdk.types.MapCoordinate;
import com.prisaza.dm.android.routing.datatypes.Edge;
import com.prisaza.dm.android.routing.datatypes.Point;
import com.prisaza.dm.android.utils.RouteSplitter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * Routing over the sample map's graph: nodes 1 (0,0) 2 (10,0) 3 (20,0) 4 (20,10) 5 (0,20) on
 * floor 0, 6 (20,10) 7 (20,20) 8 (30,20) 9 (0,20) on floor 1, a stair 4-6 (15) and a lift 5-9 (30).
 */
@RunWith(RobolectricTestRunner.class)
public class RoutingTest {
    /**
     * Drawn lines and markers are looked up here by the ids the route hands out, and their absence
     * is checked after cancelling.
     */
    private static final NativeAPIImpl ENGINE = NativeAPIImpl.getInstance();

    private MapView mapView;

    @Before
    public void startWithSampleMap() {
        SdkTestSupport.startWithSampleMap();
        // Waits until MapSDK reports routing ready, so no route is asked for before the graph is
        // usable.
        SdkTestSupport.awaitMain(MapSDK::isRoutingReady);
        // The MapView needs an activity that has been through setup; a fresh one is made for every
        // test.
        mapView = new MapView(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @Test
    public void routeOverTheStairIsDescribedDrawnAndCancelled() {
        // From near node 1 up the stair to node 8: 1-2-3, left to 4, up to 6, 7, right to 8.
        RoutingPathFeature path = mapView.CalculateRouteBetweenPoints(api(1, 1, 0), api(29, 21, 1));
        // 65 is 20 for 1-2-3, 10 up to node 4, 15 for the stair, then 10 to node 7 and 10 to node
        // 8.
        assertEquals(65, path.getLength(), 1e-9);
        assertEquals(Arrays.asList("Walk 20 meters. ", "Turn left. Walk 10 meters. ",
                        "Go up the stair to the floor 1. ", "Walk 10 meters. ", "Turn right. Walk 10 meters. ",
                        "You are arriving. "),
                path.mapRouteInfo.getPointDescriptions());

        // Drawing registers three engine objects: the line and the start and destination markers.
        mapView.drawRoute(path);
        CustomObject line = ENGINE.getCustomObject(path.getFeatureId());
        assertEquals("routing_line", line.kind);
        assertEquals(12, line.parts[0]); // the points of all parts, each lifted 1 above its floor
        // The start sits on node 1 at (0, 0) rather than the requested (1, 1), at z 1 on floor 0.
        assertXyz(line.coordinates, 0, 0, 0, 1);
        // The last point is node 8 on floor 1, so z is 1 * 4 + 1 = 5.
        assertXyz(line.coordinates, 11, 30, 20, 5);
        assertXyz(ENGINE.getCustomObject(path.getStartPointId()).coordinates, 0, 0, 0, 1);
        assertXyz(ENGINE.getCustomObject(path.getDestPointId()).coordinates, 0, 30, 20, 5);

        // The ids are saved before cancelling because getFeatureId returns -1 afterwards, as
        // checked below.
        long lineId = path.getFeatureId(), startId = path.getStartPointId(), destId = path.getDestPointId();
        mapView.cancelNavigation();
        assertNull(ENGINE.getCustomObject(lineId));
        assertNull(ENGINE.getCustomObject(startId));
        assertNull(ENGINE.getCustomObject(destId));
        assertEquals(-1L, path.getFeatureId());

        // One line per part, in display space where the parts are, 2.5 above the floor.
        List<Route.Part> parts = path.mapRouteInfo.getRoute().getParts();
        // This overload draws the route info part by part and returns one id per part.
        List<Long> ids = mapView.drawRoute(path.mapRouteInfo);
        assertEquals(parts.size(), ids.size());
        for (int i = 0; i < ids.size(); i++) {
            Point first = parts.get(i).getFirstPoint();
            // Each line starts at its part's first point; a floor 1 part sits at z 4 + 2.5 = 6.5.
            assertXyz(ENGINE.getCustomObject(ids.get(i)).coordinates, 0, first.getX(), first.getY(),
                    first.getFloor() * 4 + 2.5);
        }

        assertEquals(9, mapView.getWholeGraph().getParts().size());
    }

    @Test
    public void routeStartingOnTheStairOpensNoEmptyPart() {
        // From node 6 down the stair to 4, then 3 and right to 2 and 1.
        MapRouteInfo info = Router.CalculateRouteBetweenPoints(new Point(20, 10, 1), new Point(0, 0, 0));
        // The route starts on the stair itself, yet the first description is the stair, with no
        // empty walk before it.
        assertEquals(Arrays.asList("Go down the stair to the floor 0. ", "Walk 10 meters. ",
                        "Turn right. Walk 20 meters. ", "You are arriving. "),
                info.getPointDescriptions());
        assertPoint(20, 10, 0, info.getPointAtIndex(1)); // the walk starts at the foot of the stair

        // A route ending two stair steps up, from floor 0 to 2, names the floor it ends on.
        Point kiosk = new Point(0, 0, 0), foot = new Point(10, 0, 0), landing = new Point(10, 0, 1),
                top = new Point(10, 0, 2);
        MapRouteInfo up = new MapRouteInfo();
        // Two stair edges in a row form one part, and its text names floor 2, where the last edge
        // ends.
        up.setRoute(new DefaultRouteBuilder().buildRoute(null, Arrays.asList(kiosk, foot, landing, top),
                Arrays.asList(new Edge(kiosk, foot, 10, 0), new Edge(foot, landing, 5, Edge.EDGE_STAIR),
                        new Edge(landing, top, 5, Edge.EDGE_STAIR))));
        assertEquals(Arrays.asList("Walk 10 meters. ", "Go up the stair to the floor 2. ", "You are arriving. "),
                up.getPointDescriptions());

        // The stair to floor 1, then the lift on to floor 3: a part for each.
        Point attic = new Point(10, 0, 3);
        MapRouteInfo stairThenLift = new MapRouteInfo();
        // A change from stair to lift starts a new part. The two lift edges after it merge, so the
        // lift's text names floor 3.
        stairThenLift.setRoute(new DefaultRouteBuilder().buildRoute(null, Arrays.asList(kiosk, foot, landing, top, attic),
                Arrays.asList(new Edge(kiosk, foot, 10, 0), new Edge(foot, landing, 5, Edge.EDGE_STAIR),
                        new Edge(landing, top, 5, Edge.EDGE_LIFT), new Edge(top, attic, 5, Edge.EDGE_LIFT))));
        assertEquals(Arrays.asList("Walk 10 meters. ", "Go up the stair to the floor 1. ",
                "Go up the lift to the floor 3. ", "You are arriving. "), stairThenLift.getPointDescriptions());
    }

    @Test
    public void tourVisitsTheNearestPointByPathFirst() {
        // Node 9 is the nearest in a straight line but 50 away by path; node 4 is 30 away, and
        // from there node 8 (35) comes before node 9 (45).
        List<Integer> order = mapView.CalculateTourBetweenPoints(Arrays.asList(
                api(0, 0, 0), api(0, 20, 1), api(20, 10, 0), api(30, 20, 1)));
        // The result lists indices into the given points, beginning with the start (index 0). Node
        // 4 (index 2) comes next, then node 8 (index 3), then node 9 (index 1).
        assertEquals(Arrays.asList(0, 2, 3, 1), order);
    }

    @Test
    public void splitPathCutsRouterOutputAtTheFloorChange() {
        MapRouteInfo info = Router.CalculateRouteBetweenPoints(new Point(0, 0, 0), new Point(30, 20, 1));
        // splitPath is fed the router's own points and edges, so the cut it makes is checked on
        // real output.
        List<Route.Part> parts = RouteSplitter.splitPath(null, info.getPathPoints(), info.getEdges());

        // The route gives three parts: a walk up to node 4, the stair, then the walk on floor 1.
        assertEquals(3, parts.size());
        List<Point> walk = parts.get(0).getRoutePoints();
        assertPoint(0, 0, 0, walk.get(0));
        assertPoint(20, 10, 0, walk.get(walk.size() - 1));

        List<Point> stair = parts.get(1).getRoutePoints();
        // The stair part holds only its two ends, the same x, y on floors 0 and 1.
        assertEquals(2, stair.size());
        assertPoint(20, 10, 0, stair.get(0));
        assertPoint(20, 10, 1, stair.get(1));
        assertEquals(1, parts.get(1).getEnterFloorId());

        List<Point> upstairs = parts.get(2).getRoutePoints();
        assertEquals(3, upstairs.size());
        assertPoint(20, 10, 1, upstairs.get(0));
        assertPoint(30, 20, 1, upstairs.get(2));
        // The weights are the part lengths: 20 + 10 = 30 for the walk, 15 for the stair and 10 +
        // 10 = 20 upstairs. Type 0 marks a walk.
        assertWeightsAndTypes(parts, new double[]{30, 15, 20}, 0, Edge.EDGE_STAIR, 0);

        // A lift over two floors is one part, leaving floor 0 and entering floor 2.
        Point a = new Point(0, 0, 0), b = new Point(30, 0, 0), c = new Point(30, 0, 1),
                d = new Point(30, 0, 2), e = new Point(50, 0, 2);
        parts = RouteSplitter.splitPath(null, Arrays.asList(a, b, c, d, e), Arrays.asList(new Edge(a, b, 30, 0),
                new Edge(b, c, 25, Edge.EDGE_LIFT), new Edge(c, d, 25, Edge.EDGE_LIFT), new Edge(d, e, 20, 0)));
        // The two lift edges of 25 merge into one part of weight 50 between walks of 30 and 20.
        assertWeightsAndTypes(parts, new double[]{30, 50, 20}, 0, Edge.EDGE_LIFT, 0);
        assertEquals(0, parts.get(1).getLeaveFloorId());
        assertEquals(2, parts.get(1).getEnterFloorId());
    }

    /**
     * types is indexed like weights, so it needs at least as many entries as there are parts.
     */
    private static void assertWeightsAndTypes(List<Route.Part> parts, double[] weights, int... types) {
        assertEquals(weights.length, parts.size());
        for (int i = 0; i < weights.length; i++) {
            assertEquals(weights[i], parts.get(i).getWeight(), 1e-9);
            assertEquals(types[i], parts.get(i).getType());
        }
    }

    /** The API coordinate (lon, lat) of display metres x, y on the floor, 1 above its base. */
    private MapCoordinate api(double x, double y, int floor) {
        // The z is the floor's base of floor * 4 plus 1; floor 1 gives 5.
        return mapView.projectDisplayToApiCoordinate(new MapCoordinate(x, y, floor * 4 + 1));
    }

    private static void assertXyz(double[] coordinates, int index, double x, double y, double z) {
        // Point index picks the triple at index * 3. The 1e-3 tolerance absorbs rounding from the
        // projection.
        assertEquals(x, coordinates[index * 3], 1e-3);
        assertEquals(y, coordinates[index * 3 + 1], 1e-3);
        assertEquals(z, coordinates[index * 3 + 2], 1e-3);
    }

    private static void assertPoint(double x, double y, int floor, Point point) {
        assertEquals(x, point.getX(), 1e-3);
        assertEquals(y, point.getY(), 1e-3);
        assertEquals(floor, point.getFloor());
    }
}
