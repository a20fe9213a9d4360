package com.prisaza.dm.android.routing.datatypes;

/**
 * A step of the routing graph between two points. Weight is the cost of the step (one unit is one
 * metre); type says how it is walked: 0 on a floor, EDGE_STAIR or EDGE_LIFT between floors.
 * Edges of a computed path are oriented along the path, from source to target.
 */
public class Edge {
    public static final int EDGE_STAIR = 1,
            EDGE_LIFT = 2;

    private final Point _source;
    private final Point _target;
    private final double _weight;
    private final int _type;

    public Edge(Point source, Point target, double weight, int type) {
        _source = source;
        _target = target;
        _weight = weight;
        _type = type;
    }

    public Point getSource() {
        return _source;
    }

    public Point getTarget() {
        return _target;
    }

    public double getWeight() {
        return _weight;
    }

    public int getType() {
        return _type;
    }

    @Override
    public String toString() {
        return "{ Type: " + _type + "; Weight: " + _weight + "; From: " + _source + "; To: " + _target + " }";
    }
}
