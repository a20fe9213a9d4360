package com.prisaza.dm.android.mapsdk;

import com.prisaza.dm.android.mapsdk.types.Feature;
import com.prisaza.dm.android.mapsdk.types.MapCoordinate;

import java.util.List;

/**
 * Callbacks a MapView hands map events to.
 */
public class Delegates {

    /**
     * Receives the features under a tap or long press and the tapped map coordinate.
     */
    public interface TapDelegate {
        void onSingleTap(List<Feature> features, MapCoordinate coordinate);

        void onLongPress(List<Feature> features, MapCoordinate coordinate);
    }

    /**
     * Called whenever the map camera has moved.
     */
    public interface CameraDelegate {
        void onCameraChanged();
    }
}
