/*
 * Gson target for a camera configuration in JSON, with each field filled from the hyphenated key
 * in its SerializedName. Keys missing from the JSON leave the fields at their Java defaults: 0 for
 * numbers and null for camera_target.
 */
package com.prisaza.dm.android.mapsdk;

import com.prisaza.dm.android.mapsdk.types.MapCoordinate;

import com.google.gson.annotations.SerializedName;

public class MapConfig {
    @SerializedName("camera-target")
    public double[] camera_target;
    @SerializedName("camera-easing")
    public String camera_easing;
    @SerializedName("camera-distance")
    public double camera_distance;
    @SerializedName("camera-bearing")
    public double camera_bearing;
    @SerializedName("camera-angle-low")
    public double camera_angle_low;
    @SerializedName("camera-angle-high")
    public double camera_angle_high;
    @SerializedName("camera-distance-low")
    public double camera_distance_low;
    @SerializedName("camera-distance-high")
    public double camera_distance_high;
    @SerializedName("camera-smoothing")
    public double camera_smoothing;

    /**
     * Needs camera_target to be present with at least three entries. It reorders them, so [a, b,
     * c] becomes MapCoordinate(b, a, c).
     */
    public MapCoordinate getCameraTarget(){
        return new MapCoordinate(camera_target[1], camera_target[0], camera_target[2]);
    }
}
