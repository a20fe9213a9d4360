/*
 * Connects map-level geometry to the native engine and the router through their singleton
 * providers. Coordinates go from MapCoordinate objects into flat double arrays of x,y,z triples,
 * which the native calls take along with a point count. Route endpoints are projected to display
 * coordinates, and z becomes a floor index of floor(z / mapFloorHeight). Route results come back
 * as parts of points, and their heights are rebuilt as floor * Router.FLOOR_HEIGHT plus an offset.
 * addFeaturesFrom must copy asset files into the cache directory before the native loader can open
 * them by file path.
 */
package com.prisaza.dm.android.mapsdk;

import android.content.Context;
import android.util.Log;

import com.prisaza.dm.android.engine.NativeAPIProvider;
import com.prisaza.dm.android.mapsdk.types.Feature;
import com.prisaza.dm.android.mapsdk.types.MapCoordinate;
import com.prisaza.dm.android.mapsdk.types.Vector2;
import com.prisaza.dm.android.routing.MapRouteInfo;
import com.prisaza.dm.android.routing.Route;
import com.prisaza.dm.android.routing.Router;
import com.prisaza.dm.android.routing.datatypes.Point;
import com.prisaza.dm.android.routing.jni.RouterAPIProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FeatureUtil {

    private static final String TAG = "sdk::FeatureUtil";

    //=========================================================================================//
    ///////////////------------------------------------------------//////////////////////////////////
    ////////////// P U B L I C   M E T H O D ' S    /////////////////////
    ///////////////------------------------------------------------//////////////////////////////////
    //=========================================================================================//

    public long[] addFeaturesFrom(String path, Context context) {
        // A null path yields an empty id array instead of an exception.
        if (path == null) {
            Log.e(TAG, "addFeaturesFrom geojson file is null!");
            return new long[0];
        }

        // The base path is the asset directory of the file: "geo/floors/a.json" gives
        // "geo/floors", and a bare "a.json" gives "./".
        String separator = File.separator;
        String base_path = "." + separator;
        if (path.contains(separator)) {
            base_path = path.substring(0, path.lastIndexOf(separator));
        }

        Log.i(TAG, "addFeaturesFrom: path is: " + base_path);
        String[] filenames;
        // Get all the filenames in our asset directory
        try {
            // On IOException, nothing is copied and an empty array is returned.
            filenames = context.getAssets().list(base_path);
        } catch (IOException e) {
            e.printStackTrace();
            return new long[0];
        }
        // Now deal with each file in an iteration.
        File cacheDir = new File(context.getCacheDir() + separator + base_path + separator);
        // A failed mkdirs is only logged; the copy below then throws and the method returns an
        // empty array.
        if (!cacheDir.exists() ){
            if( !cacheDir.mkdirs() ){
                Log.e(TAG, "Can not write to cache dir. No permissions given?");
            }
        }

        // Every file in the asset directory is copied, not just the JSON, so the meshes it refers
        // to sit beside it. A file that already exists in the cache is skipped and not
        // overwritten.
        for (String file : filenames) {
            File dest_file = new File(context.getCacheDir() + File.separator + base_path + File.separator + file);
            if (dest_file.exists()) {
                continue;
            }
            // Copy all files to the cache file.
            try {
                Log.i(TAG, "Copying json/mesh file: " + dest_file.getPath());
                byte[] buffer;
                // The whole asset is read into a buffer sized by available(), and the buffer is
                // then written out in one call.
                try (InputStream is = context.getAssets().open(base_path + File.separator + file)) {
                    int size = is.available();
                    buffer = new byte[size];
                    is.read(buffer);
                }
                try (FileOutputStream fos = new FileOutputStream(dest_file)) {
                    fos.write(buffer);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error while copying json file(s) and meshes to cache dir. ");
                e.printStackTrace();
                return new long[0];
            }
        }
        // Load the given json file.
        String correctPath = path;
        // A leading separator lets the path join onto the cache dir: "geo/a.json" becomes cacheDir
        // + "/geo/a.json", the same place the copy loop wrote it.
        if (!correctPath.startsWith(File.separator)) {
            correctPath = File.separator + path;
        }
        File jsonFile = new File(context.getCacheDir().getPath() + correctPath);
        if (jsonFile.exists()) {
            // Returns the ids the native loader assigns to the loaded features.
            return NativeAPIProvider.getInstance().addFeaturesFrom(jsonFile.getPath());
        }

        Log.e(TAG, "Error while loading json file. File was not found in cache dir: " + jsonFile.getPath());
        return new long[0];
    }

    /**
     * Both ends are projected to display coordinates and given floors floor(z / mapFloorHeight);
     * with a height of 3, z = 7.5 gives floor 2. The router result goes into RoutingPathFeature
     * without a null check.
     */
    public RoutingPathFeature calculateRouteBetweenPoints(MapCoordinate start, MapCoordinate end) {
        MapCoordinate startDisplayCoords = ProjectDisplayUtil.projectApiToDisplayCoordinate(start);
        MapCoordinate endDisplayCoords = ProjectDisplayUtil.projectApiToDisplayCoordinate(end);
        MapRouteInfo routeInfo = Router.CalculateRouteBetweenPoints(
                new Point(startDisplayCoords.getX(), startDisplayCoords.getY(), (int)Math.floor(startDisplayCoords.getZ() / NativeAPIProvider.getInstance().mapFloorHeight())),
                new Point(endDisplayCoords.getX(), endDisplayCoords.getY(), (int)Math.floor(endDisplayCoords.getZ() / NativeAPIProvider.getInstance().mapFloorHeight())));
        return new RoutingPathFeature(routeInfo);
    }

    /*
        This method calculates the optimal route for points (fixed starting point).
        An array of the ids of the points (in the new order) should be given back to keep track of the order
     */
    public List<Integer> calculateTourBetweenPoints(List<MapCoordinate> points) {
        ArrayList<Point> routePoints = new ArrayList<>();
        Point startDisplayCoords = toRouterPoint(ProjectDisplayUtil.projectApiToDisplayCoordinate(points.get(0)));
        // Only points 1..n-1 go to the solver, so routePoints index i stands for points index i +
        // 1.
        for (int i = 1; i < points.size(); i++) {
            MapCoordinate pos = points.get(i);
            MapCoordinate displayPos = ProjectDisplayUtil.projectApiToDisplayCoordinate(pos);
            routePoints.add(toRouterPoint(displayPos));
        }
        ArrayList<Point> orderedPoints = new ArrayList<>();
        ArrayList<Integer> orderedPointIds = new ArrayList<>();
        // Fills orderedPointIds and orderedPoints in place; only the ids are returned.
        RouterAPIProvider.getInstance()
                         .findGreedyTSPPath(startDisplayCoords, routePoints, orderedPointIds, orderedPoints);
        // Puts the start back at the front and shifts the solver ids by one so they index points:
        // solver ids [1, 0] become [0, 2, 1].
        orderedPointIds.add(0, 0);
        for (int i = 1; i < orderedPointIds.size(); i++) {
            orderedPointIds.set(i, orderedPointIds.get(i) + 1);
        }
        return orderedPointIds;
    }

    /**
     * Sends coordinates as given, without projection; coordinate i fills coords[3i], coords[3i+1]
     * and coords[3i+2].
     */
    public long createCustomLineFeature(MapCoordinate[] coordinates, String featureType) {
        double coords[] = new double[coordinates.length * 3];
        for (int i = 0; i < coordinates.length; i++) {
            MapCoordinate coord = coordinates[i];
            coords[i * 3] = coord.getX();
            coords[i * 3 + 1] = coord.getY();
            coords[i * 3 + 2] = coord.getZ();
        }

        return NativeAPIProvider.getInstance().addCustomLine(coords, coordinates.length, featureType);
    }

    /**
     * Replaces each element of the caller's array with its display projection before creating the
     * line.
     */
    public long createLine(MapCoordinate[] coordinates, String featureType) {
        for (int i = 0; i < coordinates.length; i++) {
            coordinates[i] = ProjectDisplayUtil.projectApiToDisplayCoordinate(coordinates[i]);
        }
        return createCustomLineFeature(coordinates, featureType);
    }

    /**
     * The point goes to the engine without projection.
     */
    public long createLocationPoint(MapCoordinate point, String feature_type) {
        Log.i(TAG, "createLocationPoint: " + feature_type + " at:" + point);
        return NativeAPIProvider.getInstance().createLocationPoint(point.getX(), point.getY(), point.getZ(), feature_type);
    }

    /**
     * The first pass records each ring's size and the total: rings of 4 and 5 points give [4, 5]
     * and 9 points, which is 18 doubles. The native side splits the flat array using these counts.
     */
    public long createPolygonFeature(PolygonFeature polygonFeature) {
        int[] numPointsPerRing = new int[polygonFeature.linearRings.size()];
        int numCoordinates = 0;
        {
            int k = 0;
            for (ArrayList<Vector2> ring : polygonFeature.linearRings) {
                numPointsPerRing[k++] = ring.size();
                numCoordinates += ring.size();
            }
        }

        // Only x and y are sent for each vertex; the vertical extent comes from zmin and zmax.
        double[] coordinates = new double[numCoordinates * 2];
        {
            int k = 0;
            for (ArrayList<Vector2> ring : polygonFeature.linearRings) {
                Iterator<Vector2> iter = ring.iterator();
                while (iter.hasNext()) {
                    Vector2 point = iter.next();
                    coordinates[k++] = point.getX();
                    coordinates[k++] = point.getY();
                }
            }
        }
        return NativeAPIProvider.getInstance().createPolygonFeature(numPointsPerRing.length,
                numPointsPerRing,
                coordinates,
                polygonFeature.getFeatureType(), polygonFeature.zmin, polygonFeature.zmax);
    }

    /**
     * Returns 0 when there is no route or the route has fewer than two paths. Otherwise every part
     * is merged into one line.
     */
    public long createRoutingLineFeature(MapCoordinate start, MapCoordinate end, String featureType) {
        MapCoordinate startDisplayCoords = ProjectDisplayUtil.projectApiToDisplayCoordinate(start);
        MapCoordinate endDisplayCoords = ProjectDisplayUtil.projectApiToDisplayCoordinate(end);
        // The floor is floor(z / mapFloorHeight), as above: -1.5/3 yields -1.
        MapRouteInfo routeInfo = Router.CalculateRouteBetweenPoints(
                new Point(startDisplayCoords.getX(), startDisplayCoords.getY(), (int)Math.floor(startDisplayCoords.getZ() / NativeAPIProvider.getInstance().mapFloorHeight())),
                new Point(endDisplayCoords.getX(), endDisplayCoords.getY(), (int)Math.floor(endDisplayCoords.getZ() / NativeAPIProvider.getInstance().mapFloorHeight())));
        if (routeInfo == null || routeInfo.getPathCount() < 2) {
            return 0;
        }
        ArrayList<MapCoordinate> coordinates = new ArrayList<>();
        for (Route.Part part : routeInfo.getRoute().getParts()) {
            for (Point point : part.getRoutePoints()) {
                // Heights are floor * Router.FLOOR_HEIGHT + 2.5, built from the router's floor
                // height rather than mapFloorHeight.
                coordinates.add(new MapCoordinate((float) point.getX(), (float) point.getY(), (point.getFloor() * Router.FLOOR_HEIGHT) + 2.5f));
            }
        }
        MapCoordinate[] coordinateArr = new MapCoordinate[coordinates.size()];
        for (int i = 0; i < coordinates.size(); i++) {
            coordinateArr[i] = coordinates.get(i);
        }
        return createRoutingLineFeature(coordinateArr, featureType);
    }

    /**
     * Uses a height offset of 1 instead of the 2.5 used in the methods above. routeInfo is
     * dereferenced without a check, so null throws NullPointerException.
     */
    public long createRoutingLineFeature(MapRouteInfo routeInfo, String featureType) {
        ArrayList<MapCoordinate> representingStraightSegmentsPoints = new ArrayList<>();
        final float routingLineHeightOffset = 1;
        final float floorHeight = Router.FLOOR_HEIGHT;
        for (Route.Part part : routeInfo.getRoute().getParts()) {
            for (Point point : part.getRoutePoints()) {
                representingStraightSegmentsPoints.add(new MapCoordinate((float) point.getX(), (float) point.getY(), (point.getFloor() * floorHeight) + routingLineHeightOffset));
            }
        }

        MapCoordinate[] coordinateArr = new MapCoordinate[representingStraightSegmentsPoints.size()];
        for (int i = 0; i < representingStraightSegmentsPoints.size(); i++) {
            coordinateArr[i] = representingStraightSegmentsPoints.get(i);
        }

        return createRoutingLineFeature(coordinateArr, featureType);
    }

    /**
     * Packs coordinates the same way as createCustomLineFeature but registers them through
     * addRoutingLine.
     */
    public long createRoutingLineFeature(MapCoordinate[] coordinates, String featureType) {
        double coords[] = new double[coordinates.length * 3];
        for (int i = 0; i < coordinates.length; i++) {
            MapCoordinate coord = coordinates[i];
            coords[i * 3] = coord.getX();
            coords[i * 3 + 1] = coord.getY();
            coords[i * 3 + 2] = coord.getZ();
        }

        return NativeAPIProvider.getInstance().addRoutingLine(coords, coordinates.length, featureType);
    }

    /**
     * Returns an empty list when there is no route or the route has fewer than two paths.
     * Otherwise it creates one line per part.
     */
    public List<Long> drawRoute(MapRouteInfo routeInfo, String line_type) {
        if (routeInfo == null || routeInfo.getPathCount() < 2) {
            return new ArrayList<>();
        }

        for (Route.Part part : routeInfo.getRoute().getParts()) {
            Log.i(TAG, "Route part: " + part);
            List<Point> routePoints = part.getRoutePoints();
            List<MapCoordinate> points =
                    new ArrayList<>(routePoints.size());
            for (Point point : routePoints) {
                // Lift the route 2.5 above the floor
                MapCoordinate coord = new MapCoordinate((float) point.getX(), (float) point.getY(), (point.getFloor() * Router.FLOOR_HEIGHT) + 2.5f);
                points.add(coord);
                Log.i(TAG, "Route part point: " + point + " Map point: " + coord);
            }
            MapCoordinate[] coordinates = new MapCoordinate[points.size()];
            // Route points are already display coordinates; one line is created per route part.
            long lid = createCustomLineFeature(points.toArray(coordinates), line_type);
            Log.i(TAG, "Line id: " + lid);
            // Ids are appended to routeInfo.lineIds, and that same list is returned, so calling
            // drawRoute again on one route adds to it.
            routeInfo.lineIds.add( lid );
        }

        Log.i(TAG, "drawRoute: number of lines in route = " + routeInfo.lineIds.size());

        return routeInfo.lineIds;
    }

    /**
     * Draws each part of the router's whole graph as its own routing line of type "routing.line",
     * lifted 1 above its floor. Parts whose point list is null are skipped.
     */
    public List<Long> drawWholeGraph() {
        List<Long> lineIds = new ArrayList<>();
        final float routingLineHeightOffset = 1;
        final float floorHeight = Router.FLOOR_HEIGHT;
        Route route = Router.GetWholeGraph();

        for (Route.Part part : route.getParts()) {
            List<Point> points = part.getRoutePoints();
            if (points == null) continue;
            MapCoordinate[] coordinateArr = new MapCoordinate[points.size()];
            for (int i = 0; i < coordinateArr.length; ++i) {
                Point point = points.get(i);
                coordinateArr[i] = new MapCoordinate((float) point.getX(), (float) point.getY(),
                        (point.getFloor() * floorHeight) + routingLineHeightOffset);
            }
            lineIds.add(createRoutingLineFeature(coordinateArr,"routing.line"));
        }
        return lineIds;
    }

    /**
     * @param feature_ids The IDs of the given features.
     * @return The features that match the given ids.
     */
    public List<Feature> getFeaturesFromIds(long[] feature_ids) {
        // Each lookup result is added unchecked, so the list has one entry per id, in input order.
        List<Feature> objects = new ArrayList<>();
        Locator locator = new Locator();
        for (long feature_id : feature_ids) {
            Feature feature = locator.getFeatureById(feature_id);
            objects.add(feature);
        }
        return objects;
    }

    public Route getWholeGraph() {
        return Router.GetWholeGraph();
    }

    /**
     * Passes the id straight to the native engine to remove the object.
     */
    public void removeFeature(long object_id) {
        NativeAPIProvider.getInstance().removeCustomObject(object_id);
    }

    /**
     * Used by calculateTourBetweenPoints. Math.floor rounds down rather than toward zero, so z =
     * -0.5 with a floor height of 3 gives floor -1, not 0.
     */
    private Point toRouterPoint(MapCoordinate coordinate) {
        // The floor level is floor(z / mapFloorHeight).
        return new Point(coordinate.getX(), coordinate.getY(), (int)Math.floor(coordinate.getZ() / NativeAPIProvider.getInstance().mapFloorHeight()));
    }
}
