/*
 * Immutable 2D point with value equality and componentwise min and max, used as a center, a size
 * or a corner.
 */
package com.prisaza.dm.android.mapsdk.types;

import java.io.Serializable;

public class Vector2 implements Serializable {

    public final double _x;
    public final double _y;

    public Vector2(double x, double y) {
        _x = x;
        _y = y;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Vector2 vector2 = (Vector2) o;

        // Double.compare treats NaN as equal to NaN and tells 0.0 from -0.0, which keeps equals
        // consistent with hashCode.
        return Double.compare(vector2._x, _x) == 0 &&
                Double.compare(vector2._y, _y) == 0;

    }

    public double getX() {
        return _x;
    }

    public double getY() {
        return _y;
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        temp = Double.doubleToLongBits(_x);
        result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(_y);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    public Vector2 max(final Vector2 point) {
        // Works per component, so the result can mix both points: (1, 5) max (3, 2) gives (3, 5).
        // Repeating it over many points gives the top corner of their bounding box.
        return new Vector2(Math.max(point.getX(), _x), Math.max(point.getY(), _y));
    }

    public Vector2 min(final Vector2 point) {
        // Works per component like max: (1, 5) min (3, 2) gives (1, 2), the bottom corner of their
        // bounding box.
        return new Vector2(Math.min(point.getX(), _x), Math.min(point.getY(), _y));
    }

    @Override
    public String toString() {
        return "{ " + _x + ", " + _y + " }";
    }
}
