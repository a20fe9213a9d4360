package com.prisaza.dm.android.routing.jni;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.prisaza.dm.android.routing.Router;
import com.prisaza.dm.android.routing.datatypes.Edge;
import com.prisaza.dm.android.routing.datatypes.Point;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * Holds the routing graph of the loaded map and answers path queries on it. The graph is read
 * from the map database's tables routing_nodes(id, x, y, floor) and
 * routing_edges(id, source, target, weight, type); every edge is walked both ways. Points are in
 * display coordinates with integer floors.
 */
public class RouterAPIProvider {
    private static final String TAG = "sdk::RouterAPIProvider";

    private static final String SQL_NODES = "SELECT id, x, y, floor FROM routing_nodes";
    private static final String SQL_EDGES = "SELECT source, target, weight, type FROM routing_edges";

    private static RouterAPIProvider instance = null;

    /**
     * The graph of the current map, or null before a successful init. Replaced as a whole, so a
     * query reads one consistent graph.
     */
    private volatile Graph _graph = null;

    private RouterAPIProvider() {
    }

    public static synchronized RouterAPIProvider getInstance() {
        if (instance == null) {
            instance = new RouterAPIProvider();
        }
        return instance;
    }

    /**
     * Reads the routing graph from the map database at databasePath (opened read-only). A new map
     * calls this again and replaces the graph. When the graph can't be read the router is left
     * uninitialized. The graph is kept in memory, so nothing is written to cachePath.
     */
    public synchronized void init(String databasePath, String cachePath) {
        _graph = null;
        SQLiteDatabase database = null;
        try {
            database = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READONLY);
            _graph = Graph.read(database);
            Log.i(TAG, "init: routing graph of " + _graph.nodes.length + " nodes and " + _graph.edges.size()
                    + " edges from " + databasePath + " (cache " + cachePath + ")");
        } catch (RuntimeException e) {
            Log.e(TAG, "init: can't read the routing graph from " + databasePath, e);
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * True once init has read the routing graph of the current map.
     */
    public boolean isInitialized() {
        return _graph != null;
    }

    /**
     * Finds the shortest path from the node nearest to start to the node nearest to end (each
     * looked for on the point's floor, or on the nearest floor when that floor has no nodes).
     * Adds the path's nodes to points and its steps to edges, edges.get(k) joining points.get(k)
     * and points.get(k + 1) and oriented that way. Needs an initialized router.
     *
     * @return the path length (sum of the edge weights), or -1 when there is no path
     */
    public double findPath(Point start, Point end, List<Point> points, List<Edge> edges) {
        Graph graph = _graph;
        int from = graph.nearestNode(start);
        int to = graph.nearestNode(end);
        if (from < 0 || to < 0) {
            return -1;
        }

        Search search = graph.search(from, to);
        if (Double.isInfinite(search.distance[to])) {
            return -1;
        }

        ArrayList<Point> pathPoints = new ArrayList<>();
        ArrayList<Edge> pathEdges = new ArrayList<>();
        for (int node = to; node != from; node = search.previous[node]) {
            Link link = search.via[node];
            pathPoints.add(graph.nodes[node]);
            pathEdges.add(new Edge(graph.nodes[search.previous[node]], graph.nodes[node], link.weight, link.type));
        }
        pathPoints.add(graph.nodes[from]);
        Collections.reverse(pathPoints);
        Collections.reverse(pathEdges);

        points.addAll(pathPoints);
        edges.addAll(pathEdges);
        return search.distance[to];
    }

    /**
     * Orders points into a greedy tour from start: the next point is always the nearest unvisited
     * one by path length on the routing graph; points at the same path length, or not reachable,
     * are taken by straight distance, a floor counting Router.FLOOR_HEIGHT. Fills orderedIds with
     * the indices into points in tour order, and orderedPoints with those points. Needs an
     * initialized router.
     */
    public void findGreedyTSPPath(Point start, List<Point> points, List<Integer> orderedIds, List<Point> orderedPoints) {
        orderedIds.clear();
        orderedPoints.clear();

        Graph graph = _graph;
        int count = points.size();
        int[] pointNodes = new int[count];
        for (int i = 0; i < count; i++) {
            pointNodes[i] = graph.nearestNode(points.get(i));
        }

        boolean[] visited = new boolean[count];
        Point current = start;
        int currentNode = graph.nearestNode(start);
        for (int step = 0; step < count; step++) {
            double[] distance = (currentNode >= 0 ? graph.search(currentNode, -1).distance : null);

            int best = -1;
            double bestPath = 0, bestStraight = 0;
            for (int i = 0; i < count; i++) {
                if (visited[i]) {
                    continue;
                }
                double path = (distance != null && pointNodes[i] >= 0)
                        ? distance[pointNodes[i]] : Double.POSITIVE_INFINITY;
                double straight = distance(current, points.get(i));
                if (best < 0 || path < bestPath || (path == bestPath && straight < bestStraight)) {
                    best = i;
                    bestPath = path;
                    bestStraight = straight;
                }
            }

            visited[best] = true;
            orderedIds.add(best);
            orderedPoints.add(points.get(best));
            current = points.get(best);
            currentNode = pointNodes[best];
        }
    }

    /**
     * All edges of the routing graph as stored, source to target. Needs an initialized router.
     */
    public List<Edge> getEdges() {
        return Collections.unmodifiableList(_graph.edges);
    }

    /**
     * Straight distance between two points, a floor counting Router.FLOOR_HEIGHT.
     */
    private static double distance(Point a, Point b) {
        double dx = a.getX() - b.getX();
        double dy = a.getY() - b.getY();
        double dz = (a.getFloor() - b.getFloor()) * (double) Router.FLOOR_HEIGHT;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * One direction of an edge, as seen from the node whose adjacency list holds it.
     */
    private static final class Link {
        final int to;
        final double weight;
        final int type;

        Link(int to, double weight, int type) {
            this.to = to;
            this.weight = weight;
            this.type = type;
        }
    }

    /**
     * Result of a shortest-path search: distance from the source per node (infinite when not
     * reached), and for each reached node the node before it and the link taken from there.
     */
    private static final class Search {
        final double[] distance;
        final int[] previous;
        final Link[] via;

        Search(int size) {
            distance = new double[size];
            Arrays.fill(distance, Double.POSITIVE_INFINITY);
            previous = new int[size];
            Arrays.fill(previous, -1);
            via = new Link[size];
        }
    }

    /**
     * The routing graph: nodes by index, adjacency lists holding both directions of every edge.
     */
    private static final class Graph {
        final Point[] nodes;
        final List<List<Link>> links;
        final List<Edge> edges;

        private Graph(Point[] nodes, List<List<Link>> links, List<Edge> edges) {
            this.nodes = nodes;
            this.links = links;
            this.edges = edges;
        }

        static Graph read(SQLiteDatabase database) {
            Map<Long, Integer> indices = new HashMap<>();
            ArrayList<Point> nodes = new ArrayList<>();
            try (Cursor cursor = database.rawQuery(SQL_NODES, null)) {
                while (cursor.moveToNext()) {
                    indices.put(cursor.getLong(0), nodes.size());
                    nodes.add(new Point(cursor.getDouble(1), cursor.getDouble(2), cursor.getInt(3)));
                }
            }

            List<List<Link>> links = new ArrayList<>(nodes.size());
            for (int i = 0; i < nodes.size(); i++) {
                links.add(new ArrayList<>());
            }

            ArrayList<Edge> edges = new ArrayList<>();
            try (Cursor cursor = database.rawQuery(SQL_EDGES, null)) {
                while (cursor.moveToNext()) {
                    int source = indices.get(cursor.getLong(0));
                    int target = indices.get(cursor.getLong(1));
                    double weight = cursor.getDouble(2);
                    int type = cursor.getInt(3);
                    links.get(source).add(new Link(target, weight, type));
                    links.get(target).add(new Link(source, weight, type));
                    edges.add(new Edge(nodes.get(source), nodes.get(target), weight, type));
                }
            }

            return new Graph(nodes.toArray(new Point[0]), links, edges);
        }

        /**
         * The node nearest to point on point's floor; when that floor has no node, the nearest
         * node by straight distance over all floors. -1 for an empty graph.
         */
        int nearestNode(Point point) {
            int best = -1;
            double bestDistance = Double.POSITIVE_INFINITY;
            for (int i = 0; i < nodes.length; i++) {
                if (nodes[i].getFloor() != point.getFloor()) {
                    continue;
                }
                double d = distance(nodes[i], point);
                if (d < bestDistance) {
                    best = i;
                    bestDistance = d;
                }
            }
            if (best >= 0) {
                return best;
            }
            for (int i = 0; i < nodes.length; i++) {
                double d = distance(nodes[i], point);
                if (d < bestDistance) {
                    best = i;
                    bestDistance = d;
                }
            }
            return best;
        }

        /**
         * Dijkstra from node from. Stops once target is settled; a negative target searches the
         * whole graph.
         */
        Search search(int from, int target) {
            Search search = new Search(nodes.length);
            boolean[] settled = new boolean[nodes.length];
            PriorityQueue<double[]> queue = new PriorityQueue<>(new Comparator<double[]>() {
                @Override
                public int compare(double[] a, double[] b) {
                    return Double.compare(a[0], b[0]);
                }
            });

            search.distance[from] = 0;
            queue.add(new double[]{0, from});
            while (!queue.isEmpty()) {
                int node = (int) queue.poll()[1];
                if (settled[node]) {
                    continue;
                }
                settled[node] = true;
                if (node == target) {
                    break;
                }
                for (Link link : links.get(node)) {
                    double d = search.distance[node] + link.weight;
                    if (d < search.distance[link.to]) {
                        search.distance[link.to] = d;
                        search.previous[link.to] = node;
                        search.via[link.to] = link;
                        queue.add(new double[]{d, link.to});
                    }
                }
            }
            return search;
        }
    }
}
