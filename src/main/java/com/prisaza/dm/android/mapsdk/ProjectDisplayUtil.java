package com.prisaza.dm.android.mapsdk;

import android.util.Log;
import android.view.View;

import com.prisaza.dm.android.engine.Engine;
import com.prisaza.dm.android.engine.NativeAPIProvider;
import com.prisaza.dm.android.mapsdk.types.MapCoordinate;

/**
 * Utilities to project a coordinate between displayspace and API coordinates
 */
public class ProjectDisplayUtil {

    private static final String TAG = "sdk::ProjectDisplayUtil";

    /**
     * Projects a given coordinate in API space to display space.
     * @param coordinate given coordinate API space
     * @return given coordinate in display space
     */
    public static MapCoordinate projectApiToDisplayCoordinate(MapCoordinate coordinate) {

        // Wraps the single point in an array so the bulk overload does the work; returns null if
        // the coordinate is null.
        MapCoordinate[] pointsToProject = new MapCoordinate[]{coordinate};
        projectApiToDisplayCoordinate(pointsToProject);

        return pointsToProject[0];
    }

    /**
     * Projects in place: each entry is replaced by a new MapCoordinate, and the originals are not
     * modified.
     */
    public static void projectApiToDisplayCoordinate(MapCoordinate[] pointsToProject) {

        if(pointsToProject == null) {
            return;
        }

        int nArrayLength = pointsToProject.length;
        if (nArrayLength == 0 ) {
            Log.w(TAG, "projectApiToDisplayCoordinate no coordinates given!!! " );
            return;
        }
        // Packed as x,y,z triples, so point i sits at indices 3i, 3i+1, 3i+2; with 2 points the
        // buffer has 6 doubles.
        double[] coordinates = new double[nArrayLength * 3];
        for (int i = 0; i < pointsToProject.length; i++) {
            // A null entry aborts the whole call before the native step, leaving every entry
            // untouched.
            if (pointsToProject[i] == null) {
                Log.w(TAG, "projectApiToDisplayCoordinate no/invalid coordinates given!!! "  );
                return;
            }
            coordinates[ i * 3 ] = pointsToProject[i].getX();
            coordinates[ i * 3 + 1] = pointsToProject[i].getY();
            coordinates[ i * 3 + 2] = pointsToProject[i].getZ();

        }

        NativeAPIProvider.getInstance().projectionApiToDisplay(coordinates, nArrayLength);

        for (int i = 0; i < nArrayLength; i++) {
            pointsToProject[i] = new MapCoordinate(coordinates[i * 3], coordinates[i * 3 + 1], coordinates[i * 3 + 2]);
        }

        return;
    }

    /**
     * Projects a given coordinate in display space to API space.
     * @param coordinate given coordinate in display space
     * @return given coordinate in API space
     */
    public static MapCoordinate projectDisplayToApiCoordinate(MapCoordinate coordinate) {

        MapCoordinate[] pointsToProject = new MapCoordinate[]{coordinate};
        projectDisplayToApiCoordinate(pointsToProject);

        return pointsToProject[0];
    }

    public static void projectDisplayToApiCoordinate(MapCoordinate[] pointsToProject) {

        if(pointsToProject == null) {
            return;
        }

        int nArrayLength = pointsToProject.length;
        // Unlike the API-to-display direction, an empty array still reaches the native call and a
        // null entry throws NullPointerException.
        double[] coordinates = new double[nArrayLength * 3];

        for (int i = 0; i < pointsToProject.length; i++) {
            MapCoordinate currCoord = pointsToProject[i];
            coordinates[ i * 3 ] = currCoord.getX();
            coordinates[ i * 3 + 1] = currCoord.getY();
            coordinates[ i * 3 + 2] = currCoord.getZ();
        }

        NativeAPIProvider.getInstance().projectionDisplayToApi(coordinates, nArrayLength);

        for (int i = 0; i < nArrayLength; i++) {
            pointsToProject[i] = new MapCoordinate(coordinates[i * 3], coordinates[i * 3 + 1], coordinates[i * 3 + 2]);
        }

        return;
    }


    /**
     * Projects points from 3D world coordinates onto 2D screen coordinates. Transforms Coordinates will be in screen pixels.
     * @param mapView reference to a mapview for resolution informations
     * @param pointsToProject input coordinates
     */
    public static void projectPoints(View mapView, MapCoordinate[] pointsToProject) {
        // Nothing is projected before the engine has started; the array is left as given.
        if(pointsToProject == null || Engine.getInstance().isNotStarted()) {
            return;
        }

        int nArrayLength = pointsToProject.length;
        double[] coordinates = new double[nArrayLength * 3];

        for (int i = 0; i < pointsToProject.length; i++) {
            MapCoordinate currCoord = pointsToProject[i];
            coordinates[ i * 3 ] = currCoord.getX();
            coordinates[ i * 3 + 1] = currCoord.getY();
            coordinates[ i * 3 + 2] = currCoord.getZ();
        }

        NativeAPIProvider.getInstance().projectCoordinateToScreenPoints(coordinates, nArrayLength);


        // The native result is normalized 0..1 with y growing upward; scaling by the view size and
        // flipping y gives pixels from the top left, e.g. y 0.25 in a 800 px view becomes 600.
        int mHeight = mapView.getHeight();
        int mWidth = mapView.getWidth();
        for (int i = 0; i < nArrayLength; i++) {
            pointsToProject[i] = new MapCoordinate(
                    coordinates[i * 3] * mWidth,
                    mHeight - coordinates[i * 3 + 1] * mHeight,
                    coordinates[i * 3 + 2] );
        }

        return;

    }
}
