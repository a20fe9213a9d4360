/*
 * Rectangle of map coordinates given by a center and full longitude and latitude spans, with
 * inclusive tests for whether a point lies inside. The center is public and shared, so moving it
 * moves the region.
 */
package com.prisaza.dm.android.mapsdk.types;

import android.location.Location;

public class MapCoordinateRegion {
    public MapCoordinate center;
    public double longitudeDelta;
    public double latitudeDelta;

    public MapCoordinateRegion(MapCoordinate center, double longitudeDelta, double latitudeDelta) {
        this.center = center;
        this.longitudeDelta = longitudeDelta;
        this.latitudeDelta = latitudeDelta;
    }

    public MapCoordinate getCenter() {
        return center;
    }

    public boolean isInside(final Location location) {
        // The altitude is set to 0 and plays no part, since only x and y are compared.
        return (location != null) && isInside(new MapCoordinate(
                location.getLongitude(), location.getLatitude(), 0));
    }

    public boolean isInside(final MapCoordinate coordinate) {
        // Example: center (10, 50) with deltas 2 and 1 covers longitudes 9 to 11 and latitudes
        // 49.5 to 50.5, edges included. A null coordinate is outside.
        double longitudeHalfDistance = longitudeDelta / 2;
        double latitudeHalfDistance = latitudeDelta / 2;

        return coordinate != null && coordinate._x >= center._x - longitudeHalfDistance
                && coordinate._x <= center._x + longitudeHalfDistance
                && coordinate._y >= center._y - latitudeHalfDistance
                && coordinate._y <= center._y + latitudeHalfDistance;
    }

}
