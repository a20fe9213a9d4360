package com.prisaza.dm.android.routing.datatypes;

/**
 * A position handed to or returned by the router: x and y in display coordinates (metres) and
 * the floor as an integer level. The height of a point is floor * Router.FLOOR_HEIGHT. Points are
 * immutable.
 */
public class Point {
    private final double _x;
    private final double _y;
    private final int _floor;

    /**
     * The origin of the ground floor.
     */
    public Point() {
        this(0, 0, 0);
    }

    /**
     * A point on the ground floor; also used as a plain 2D vector.
     */
    public Point(double x, double y) {
        this(x, y, 0);
    }

    public Point(double x, double y, int floor) {
        _x = x;
        _y = y;
        _floor = floor;
    }

    public double getX() {
        return _x;
    }

    public double getY() {
        return _y;
    }

    public int getFloor() {
        return _floor;
    }

    @Override
    public String toString() {
        return "{ " + _x + ", " + _y + "; Floor: " + _floor + " }";
    }
}
