/*
 * Feeds device locations to a MapView. It asks for location permission through PermissionHelper,
 * showing a dialog that either repeats the request or opens the app's settings page, and then
 * registers itself with the LocationManager. Each location inside the map bounds has its altitude
 * set to 0 before the MapView receives it. Although it extends Service, it is built directly with
 * a MapView, and MapFragment drives it: it routes the permission result to startLocationUpdates
 * and calls stopLocationUpdates in onStop.
 */
package com.prisaza.dm.android.mapsdk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.prisaza.dm.android.mapsdk.types.MapCoordinateRegion;
import com.prisaza.dm.android.utils.PermissionHelper;

/**
 * Listens to the network provider, and to GPS with fine permission, and forwards only fixes inside
 * the map bounds to the MapView.
 */
@Deprecated
public class HDMLocationProvider extends Service implements LocationListener {
    /**
     * Log tag for the verbose start, stop and out-of-bounds messages.
     */
    private static final String TAG = "sdk::HDMLocProvider";

    /**
     * Passed as the minimum interval of requestLocationUpdates, which is in milliseconds, so 1000
     * means at most one update per second.
     */
    private static final long MIN_TIME_BETWEEN_UPDATES = 1000;
    /**
     * Minimum distance in metres between updates, passed alongside the interval.
     */
    private static final long MIN_DISTANCE_CHANGE = 1;

    /**
     * The view whose bounds filter locations and which receives the accepted ones.
     */
    private MapView _mapView;
    /**
     * Taken from the MapView's context, so the constructor needs a non-null MapView.
     */
    public LocationManager locationManager;

    public HDMLocationProvider(MapView mapView) {
        _mapView = mapView;

        locationManager = (LocationManager)mapView.getContext().getSystemService(Context.LOCATION_SERVICE);

    }

    /**
     * PermissionHelper picks one of the four callbacks below from the fine-location state. Every
     * request asks for both fine and coarse permission.
     */
    public void checkPermission(final Activity activity) {
        PermissionHelper.checkPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, new PermissionHelper.PermissionAskListener() {
            /**
             * Callback to ask your permission
             */
            @Override
            public void onPermissionRequest() {
                // 489 is the request code handled in MapFragment.onRequestPermissionsResult
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION}, PermissionHelper.REQUEST_CODE_ACCESS_LOCATION);
            }

            /**
             * Callback to explain why the permission is needed and ask for it again
             */
            @Override
            public void onPermissionPreviouslyDenied() {
                // The result of this request goes to the activity's or fragment's
                // onRequestPermissionsResult, not back here; the Allow button repeats the same
                // request.
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.hdm_permission_required)
                        .setMessage(R.string.hdm_message_allow)
                        .setPositiveButton(R.string.hdm_allow, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION}, PermissionHelper.REQUEST_CODE_ACCESS_LOCATION);
                            }
                        })
                        .setNegativeButton(R.string.hdm_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel only dismisses the dialog, so no request is made and
                                // updates do not start.
                                dialog.cancel();
                            }
                        })
                        .show();
            }

            /**
             * Callback to ask the user to enable your permission in the phone settings
             */
            @Override
            public void onPermissionDisabled() {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.hdm_permission_disabled)
                        .setMessage(R.string.hdm_message_settings)
                        .setPositiveButton(R.string.hdm_settings, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens this app's page in the system settings, where the user can
                                // re-enable the permission.
                                Intent i = new Intent();
                                i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // The package URI is built from the activity's own package name.
                                i.setData(Uri.fromParts("package", activity.getPackageName(), null));
                                // These three flags open settings in its own task and keep it out
                                // of history and recents.
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                activity.startActivity(i);
                            }
                        })
                        .setNegativeButton(R.string.hdm_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .show();
            }

            /**
             * This method will be called if the permission was successfully obtained
             */
            @Override
            public void onPermissionGranted() {
                // With permission already held, updates start at once and no dialog is shown.
                startLocationUpdates(activity);
            }
        });

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so binding is not supported; the class is used as a plain object created
        // with a MapView.
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Locations are ignored with no MapView and dropped without a log when the bounds are
        // null.
        if( _mapView != null ) {
            MapCoordinateRegion bounds = _mapView.getMapBounds();
            if( bounds != null && bounds.isInside(location) ) {
                // The Location object is changed in place before it is handed on, so the MapView
                // always sees altitude 0.
                location.setAltitude(0.0);
                _mapView.updateLocation(location);
            } else if( bounds != null ) {
                // Logged at verbose level only, with the bounds' centre and both deltas.
                Log.v(TAG, "onLocationChanged: " + location + " out of bounds [" + bounds.getCenter() + " " + bounds.longitudeDelta + " " + bounds.latitudeDelta + "]");
            }
        }
    }

    /**
     * Enabling or disabling a provider changes nothing here; the registration stays as it is.
     */
    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    public void startLocationUpdates(Activity activity) {
        // Either fine or coarse permission is enough; the GPS provider is requested only with the
        // fine one, which it needs.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // If neither permission is granted, the method returns without a log or a request.
            Log.v(TAG, "startLocationUpdates");

            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BETWEEN_UPDATES, MIN_DISTANCE_CHANGE, this);
            }
            // This same listener is registered for the network provider and, when allowed, for
            // GPS, so updates from both arrive at onLocationChanged.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BETWEEN_UPDATES, MIN_DISTANCE_CHANGE, this);
        }
    }

    public void stopLocationUpdates() {
        Log.v(TAG, "stopLocationUpdates");
        // One removeUpdates call drops this listener from every provider it was registered with.
        locationManager.removeUpdates(this);
    }

}
