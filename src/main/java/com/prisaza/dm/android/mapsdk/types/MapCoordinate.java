/*
 * Mutable 3D point in which x is longitude, y is latitude and z is a third value, with equality
 * over all three. equals and hashCode both go by each double's bit pattern, so 0.0 and -0.0 differ
 * and NaN equals NaN. A coordinate stored in a hash set or map must not be changed through
 * populate or the setters while it is stored.
 */
package com.prisaza.dm.android.mapsdk.types;

import java.io.Serializable;

public class MapCoordinate implements Serializable {
    public double _x;
    public double _y;
    public double _z;

    public MapCoordinate(double x, double y, double z) {
        populate(x, y, z);
    }

    /**
     * Copies x and y out of the immutable vector, so later changes here never affect it.
     */
    public MapCoordinate(Vector2 xy, double z) {
        populate(xy.getX(), xy.getY(), z);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MapCoordinate that = (MapCoordinate) o;

        return Double.compare(that._x, _x) == 0 &&
                Double.compare(that._y, _y) == 0 &&
                Double.compare(that._z, _z) == 0;
    }

    public double getLatitude() {
        return _y;
    }

    public double getLongitude() {
        return _x;
    }

    public double getX() {
        return _x;
    }

    public Vector2 getXY() {
        return new Vector2(_x, _y);
    }

    public double getY() {
        return _y;
    }

    public double getZ() {
        return _z;
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        temp = Double.doubleToLongBits(_x);
        // Each double's 64 bits are folded to 32 by xoring the high half into the low half. The
        // parts are then combined by multiplying the running result by 31.
        result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(_y);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(_z);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    public void populate(double x, double y, double z) {
        _x = x;
        _y = y;
        _z = z;
    }

    /**
     * Copies the other coordinate's values instead of sharing the object, so later changes to
     * either one stay separate.
     */
    public void populate(MapCoordinate loc) {
        populate(loc._x, loc._y, loc._z);
    }

    public void setLatitude(double lat) {
        this._y = lat;
    }

    public void setLongitude(double lon) {
        this._x = lon;
    }

    @Override
    public String toString() {
        return "{ " + _x + ", " + _y + ", " + _z + " }";
    }
}
