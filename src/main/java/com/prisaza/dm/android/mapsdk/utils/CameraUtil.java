/*
 * Bridges the map camera between the native engine and Java MapCamera objects. Reading calls
 * getCameraValues, which returns a flat double array whose slots follow the order listed in the
 * methods below. That array is unpacked into a MapCoordinate look-at point, a bearing, two tilt
 * angles, a distance, an easing mode and a perspective flag. setCamera packs the same fields back
 * in the same slot order. getCamera differs from getClonedCamera only in attaching the result to a
 * MapView, and the tilt setters forward their value directly to the native provider.
 */
package com.prisaza.dm.android.mapsdk.utils;

import android.util.Log;

import com.prisaza.dm.android.engine.NativeAPIProvider;
import com.prisaza.dm.android.mapsdk.MapCamera;
import com.prisaza.dm.android.mapsdk.MapView;
import com.prisaza.dm.android.mapsdk.types.MapCoordinate;

public class CameraUtil {
    private static final String TAG = "sdk::CameraUtil";

    public static MapCamera getClonedCamera() {
        /**
         * camera param must be same order like MapCamera params address in C++
         * @0: lookAt.X
         * @1: lookAt.Y
         * @2: lookAt.Z
         * @3: rotationAngle
         * @4: tiltAngle_Bottom
         * @5: tiltAngle_Top
         * @6: distance
         * @7: min_enterRadius
         * @8: max_enterRadius
         * @9: easingMode
         * @10: perspective
         */
        double[] mapCamParams = NativeAPIProvider.getInstance().getCameraValues();
        // A null or short array is logged, and null is returned instead of a camera, so callers
        // must handle a null result.
        if(mapCamParams == null || mapCamParams.length < 10) {
            Log.e(TAG, "getCamera: incorrect size of camera values");
            return null;
        }
        // Slot 9 holds the easing mode as a double. It is truncated to an int and used as an
        // ordinal into CameraEasingMode.values(), so the native and Java enum orders must match.
        // Values above 11 give null.
        int easingModeIndex = (int)mapCamParams[9];
        if(easingModeIndex > 11) {
            Log.e(TAG, "getCamera: incorrect HDMCameraEasingMode ");
            return null;
        }
        MapCoordinate mapCoordinate = new MapCoordinate(mapCamParams[0], mapCamParams[1], mapCamParams[2]);
        double angleRadians = mapCamParams[3];
        double distance = mapCamParams[6];
        // Perspective is true only when slot 10 is exactly 1.0; any other value, such as 0 or 2,
        // gives false.
        boolean perspective = mapCamParams[10] == 1;
        // The constructor takes coordinate, distance, bearing, bottom tilt, top tilt, easing and
        // perspective, which is not the slot order of the array.
        MapCamera mapCamera = new MapCamera(mapCoordinate,
                distance, angleRadians, mapCamParams[4], mapCamParams[5], MapCamera.CameraEasingMode.values()[easingModeIndex], perspective);
        return mapCamera;
    }

    /**
     * Attaches the camera to the given view and then pushes its values to the engine in slot
     * order. Both enter-radius slots get zero, the easing mode is sent as its ordinal, and
     * animated is forwarded as the last argument. A null camera does nothing.
     */
    public static void setCamera(MapCamera camera, boolean animated, MapView mapView) {
        if(camera != null) {
            camera.attachToMapView(mapView);
            NativeAPIProvider.getInstance().setCameraValues(
                    camera.getLookAt().getX(),
                    camera.getLookAt().getY(),
                    camera.getLookAt().getZ(),
                    camera.getBearingAngle(),
                    camera.getTiltBottom(),
                    camera.getTiltTop(),
                    camera.getDistance(),
                    0,
                    0,
                    camera.getEasingMode().ordinal(),
                    camera.getPerspective(),
                    animated);
        }
    }

    public static void setCameraTiltHigh(double tilt) {
        NativeAPIProvider.getInstance().setCameraTiltHigh(tilt);
    }

    public static void setCameraTiltLow(double tilt) {
        NativeAPIProvider.getInstance().setCameraTiltLow(tilt);
    }

    /**
     * Decodes the camera the same way as getClonedCamera, then attaches it to mapView before
     * returning it. It synchronizes on this instance, so calls through one CameraUtil object run
     * one at a time, while the static methods take no lock.
     */
    public synchronized MapCamera getCamera(MapView mapView) {
        /**
         * camera param must be same order like MapCamera params address in C++
         * @0: lookAt.X
         * @1: lookAt.Y
         * @2: lookAt.Z
         * @3: rotationAngle
         * @4: tiltAngle_Bottom
         * @5: tiltAngle_Top
         * @6: distance
         * @7: min_enterRadius
         * @8: max_enterRadius
         * @9: easingMode
         * @10: perspective
         */
        double[] mapCamParams = NativeAPIProvider.getInstance().getCameraValues();
        MapCamera mapCamera;
        if(mapCamParams == null || mapCamParams.length < 10) {
            Log.e(TAG, "getCamera: incorrect size of camera values");
            return null;
        }
        int easingModeIndex = (int)mapCamParams[9];
        if(easingModeIndex > 11) {
            Log.e(TAG, "getCamera: incorrect HDMCameraEasingMode ");
            return null;
        }
        MapCoordinate mapCoordinate = new MapCoordinate(mapCamParams[0], mapCamParams[1], mapCamParams[2]);
        double angleRadians = mapCamParams[3];
        double distance = mapCamParams[6];
        boolean perspective = mapCamParams[10] == 1;
        mapCamera = new MapCamera(mapCoordinate,
                distance, angleRadians, mapCamParams[4], mapCamParams[5], MapCamera.CameraEasingMode.values()[easingModeIndex], perspective);
        mapCamera.attachToMapView(mapView);
        return mapCamera;
    }
}
