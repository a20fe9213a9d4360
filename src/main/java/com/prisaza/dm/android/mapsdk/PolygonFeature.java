package com.prisaza.dm.android.mapsdk;

import com.prisaza.dm.android.mapsdk.types.Feature;
import com.prisaza.dm.android.mapsdk.types.MapCoordinate;
import com.prisaza.dm.android.mapsdk.types.Vector2;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Special feature to represent polygon like vector objects.
 */
public class PolygonFeature extends Feature {
    private static final String TAG = "PolygonFeature";

    public ArrayList<ArrayList<Vector2>> linearRings;
    public float zmin = 0;
    public float zmax = 0;

    /**
     * Creates a polygon feature from an array list of linear rings. Extracts a default center point from the outer
     * (first) ring.
     * @param linearRings linear rings definition for the polygon
     * @param name name string (for example quickinfo)
     * @param zmin minimum height of the polygon
     * @param zmax maximum height of the polygon
     */
    public PolygonFeature(ArrayList<ArrayList<Vector2>> linearRings, String name, float zmin, float zmax) {
        // Position starts at the origin with id -1 and is replaced by the ring's bounding-box
        // center when at least one ring is given.
        super(0, 0, 0,
                -1, name, new HashMap<>());
        // With an empty ring list the center stays as set by the super constructor.
        if ( linearRings.size() > 0 ) {
            // Calculate center as bounding box center from outer ring
            Vector2 min = new Vector2( Double.MAX_VALUE, Double.MAX_VALUE );
            // Negative MAX_VALUE, not Double.MIN_VALUE (which is positive), so any point can raise
            // the maximum.
            Vector2 max = new Vector2( -Double.MAX_VALUE, -Double.MAX_VALUE );
            for (Vector2 p : linearRings.get(0)) {
               min = min.min(p);
               max = max.max(p);
            }
            // Center of the box, e.g. x from 2 to 6 gives 4. An empty outer ring leaves min and
            // max at the extremes and the sum near zero.
            center = new MapCoordinate( (max.getX() + min.getX())* 0.5, (max.getY() + min.getY())* 0.5, 0.0 );
        }
        this.linearRings = linearRings;
        this.zmin = zmin;
        this.zmax = zmax;
    }
}
