/*
 * Axis-aligned rectangle given by a center and a full size, with inclusive tests for whether
 * points or locations lie inside.
 */
package com.prisaza.dm.android.mapsdk.types;

import android.location.Location;

/**
 * Bounds object roughly representing a rectangle.
 */
@Deprecated
public class Bounds {

    private final Vector2 _center;
    private final Vector2 _size;

    public Bounds(Vector2 center, Vector2 size) {
        _center = center;
        _size = size;
    }

    public Vector2 getCenter() {
        return _center;
    }

    public Vector2 getSize() {
        return _size;
    }

    /**
     * A Location maps to x as longitude and y as latitude; a null location counts as outside.
     */
    public boolean isInside(final Location location) {
        return (location != null) && isInside(new Vector2(
                location.getLongitude(), location.getLatitude()));
    }

    public boolean isInside(final Vector2 point) {
        // Edges are inclusive: center (10, 20) with size (4, 2) accepts x from 8 to 12 and y from
        // 19 to 21.
        double halfWidth = _size._x / 2;
        double halfHeight = _size._y / 2;
        return point._x >= _center._x - halfWidth && point._x <= _center._x + halfWidth &&
                point._y >= _center._y - halfHeight && point._y <= _center._y + halfHeight;
    }

    @Override
    public String toString() {
        return "center: " + _center + ", size: " + _size + " ";
    }
}
