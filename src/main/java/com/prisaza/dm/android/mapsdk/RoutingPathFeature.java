package com.prisaza.dm.android.mapsdk;

import com.prisaza.dm.android.mapsdk.types.Feature;
import com.prisaza.dm.android.mapsdk.types.MapCoordinate;
import com.prisaza.dm.android.routing.MapRouteInfo;

import java.util.HashMap;

/**
 * Special feature to represent map routing objects.
 */
public class RoutingPathFeature extends Feature {
    /**
     * Style name used when no explicit style is passed.
     */
    public static final String DEFAULT_ROUTELINE_STYLE = "routing.line";

    public MapRouteInfo mapRouteInfo;
    /**
     * Both ids default to 0 until set; they are only stored here and never sent to the engine.
     */
    private long _startPointId;
    private long _destPointId;

    /**
     * Creates a routing path feature and loads the representation data from given MapRouteInfo.
     * @param routeInfo routing object
     */
    public RoutingPathFeature(MapRouteInfo routeInfo) {
        this(routeInfo, DEFAULT_ROUTELINE_STYLE);
    }

    /**
     * Creates a routing path feature and loads the representation data from given MapRouteInfo.
     * @param routeInfo routing object
     * @param style name of the render style to apply
     */
    public RoutingPathFeature(MapRouteInfo routeInfo, String style) {
        // No coordinate and id -1; the feature's geometry comes from the route info instead.
        super(null, -1, style, new HashMap<>() );
        mapRouteInfo = routeInfo;
    }

    /**
     * Leaves mapRouteInfo null, so getLength returns 0 for features built this way.
     */
    public RoutingPathFeature(MapCoordinate coordinate, long featureID, String name, HashMap<String, String> tags) {
        super(coordinate, featureID, name, tags);
    }

    /**
     * Gets the length of the path defined by this feature.
     * @return length of the route
     */
    public double getLength() {
        // A feature without route info reports zero length rather than failing.
        return mapRouteInfo != null ? mapRouteInfo.getLength() : 0;
    }

    /**
     * Destination point ID where this feature is routed to
     * @return destination point ID
     */
    public long getDestPointId() {
        return _destPointId;
    }

    /**
     * Set the ID of the destination point where this feature is routed to.
     * @param _destPointId destination point ID
     */
    public void setDestPointId(long _destPointId) {
        this._destPointId = _destPointId;
    }

    /**
     * Start point ID from where this feature is routed from.
     * @return start point ID
     */
    public long getStartPointId() {
        return _startPointId;
    }

    /**
     * Set the ID of the start point where this feature is routed from.
     * @param _startPointId start point ID
     */
    public void setStartPointId(long _startPointId) {
        this._startPointId = _startPointId;
    }
}
