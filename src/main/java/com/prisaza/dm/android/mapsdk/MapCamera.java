/*
 * Holds a map camera pose: a look-at coordinate, distance, bearing, bottom and top tilt, easing
 * mode and a perspective flag. Each setter stores its field and then calls update, which passes
 * the whole camera to the attached MapView through setCamera(this, true). Until attachToMapView is
 * called, setters only change fields. The MapView link is transient, so a deserialized camera
 * starts detached.
 */
package com.prisaza.dm.android.mapsdk;

import com.prisaza.dm.android.mapsdk.types.MapCoordinate;

import java.io.Serializable;

/**
 * Camera settings for the map
 */
public class MapCamera implements Serializable {

    private MapCoordinate _lookAt;
    private double _distance;
    private double _bearingAngle;
    private double _tiltTop;
    private double _tiltBottom;
    private CameraEasingMode _easingMode;
    private boolean _perspective;

    /**
     * Transient, so serialization skips the view and a deserialized camera has none until it is
     * attached again.
     */
    private transient MapView _mapView = null;

    /**
     * Note the argument order: tiltBottom comes before tiltTop.
     */
    public MapCamera(MapCoordinate lookAt,
                     double distance,
                     double bearingAngle,
                     double tiltBottom,
                     double tiltTop,
                     CameraEasingMode easingMode,
                     boolean perspective){
        _lookAt = lookAt;
        _distance = distance;
        _bearingAngle = bearingAngle;
        _tiltBottom = tiltBottom;
        _tiltTop = tiltTop;
        _easingMode = easingMode;
        _perspective = perspective;
    }

    /**
     * Only links the view; nothing is pushed until the next setter or update call.
     */
    public void attachToMapView(MapView mapView){
        _mapView = mapView;
    }

    public double getBearingAngle() {
        return _bearingAngle;
    }

    public double getDistance() {
        return _distance;
    }

    public CameraEasingMode getEasingMode(){
        return  _easingMode;
    }

    public MapCoordinate getLookAt() {
        return _lookAt;
    }

    public boolean getPerspective(){
        return  _perspective;
    }

    public double getTiltBottom(){
        return  _tiltBottom;
    }

    public double getTiltTop(){
        return  _tiltTop;
    }


    public void setBearingAngle(double bearing) {
        _bearingAngle = bearing;
        update();
    }

    public void setDistance(double distance) {
        _distance = distance;
        update();
    }

    public void setEasingMode(CameraEasingMode easingMode){
        _easingMode = easingMode;
        update();
    }

    public void setLookAt(MapCoordinate lookAt){
        _lookAt = lookAt;
        update();
    }

    /**
     * Both angles are stored before one update, so the MapView gets a single change rather than a
     * half-updated pair.
     */
    public void setTiltAngles(double tiltBottom, double tiltTop) {
        _tiltBottom = tiltBottom;
        _tiltTop = tiltTop;
        update();
    }

    @Override
    public String toString() {
        // Shows only the two tilt angles.
        return "tiltTop:"+_tiltTop+"  _tiltBottom:"+_tiltBottom;
    }

    /**
     * Does nothing while no MapView is attached; when one is, every setter ends here.
     */
    public void update() {
        if ( _mapView != null ) {
            _mapView.setCamera(this, true);
        }
    }

    public enum CameraEasingMode {
        HDMEasingLinear,
        HDMEasingQuadraticOut,
        HDMEasingQuadraticIn,
        HDMEasingQuadraticInOut,
        HDMEasingCubicIn,
        HDMEasingCubicOut,
        HDMEasingCubicInOut,
        HDMEasingInstant,
        HDMEasingBounceIn,
        HDMEasingElasticIn,
        HDMEasingConstant
    }

}
