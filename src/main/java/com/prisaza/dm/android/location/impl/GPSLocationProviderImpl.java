/*
 * Delivers device location fixes to subscribers by registering itself with the Android
 * LocationManager. start builds a high-accuracy request from minTimeBetweenUpdates and asks the
 * Play services settings client to check it. Only when that check succeeds, the provider is still
 * started and a location permission is held does it request GPS and network updates. The
 * LocationListener callbacks then forward fixes and status changes to subscribers through the base
 * class. context, locationManager and the interval fields must be set before start, as
 * GPSLocationProvider.Builder.create does.
 */
package com.prisaza.dm.android.location.impl;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnSuccessListener;
import com.prisaza.dm.android.location.provider.GPSLocationProvider;

public class GPSLocationProviderImpl extends GPSLocationProvider {

    /**
     * Set by start and cleared by stop, so a settings check that answers after stop requests nothing.
     */
    private boolean started;

    /**
     * Each fix is passed on as received to every current subscriber.
     */
    @Override
    public void onLocationChanged(Location location) {
        logD("onLocationChanged: " + location);

        invokeLocationUpdate(location);

    }

    /**
     * Status, enable and disable events carry no details to listeners; they only learn that this
     * provider changed.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        logD("onStatusChanged: " + status);
        invokeLocationStatusChange();
    }

    @Override
    public void onProviderEnabled(String provider) {
        invokeLocationStatusChange();
    }

    @Override
    public void onProviderDisabled(String provider) {
        invokeLocationStatusChange();
    }

    @Override
    @SuppressLint("MissingPermission")
    public void start() {
        logD("start GPS Location Provider");
        started = true;

        LocationRequest locationRequest = LocationRequest.create();
        // The interval is in milliseconds. The fastest interval is half of it by integer division;
        // for example, 10000 gives 5000 and 1 gives 0.
        locationRequest.setInterval(minTimeBetweenUpdates);
        locationRequest.setFastestInterval(minTimeBetweenUpdates / 2);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        // Request updates only once the location settings check succeeded
        LocationServices.getSettingsClient(context)
                .checkLocationSettings(builder.build())
                .addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
                    // Only a success listener is attached, so if the settings check fails, no
                    // updates are requested and subscribers are not told.
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        if (!started) {
                            return;
                        }

                        // Either permission is enough to go on, because network updates need only
                        // coarse location.
                        if(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)== PackageManager.PERMISSION_GRANTED) {

                            logD("permission check successful, requesten location updates");

                            // Both GPS and network updates go to this listener, so subscribers may
                            // get fixes from either source, which can arrive interleaved. GPS needs
                            // the fine permission.
                            if(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeBetweenUpdates, minDistanceChange, GPSLocationProviderImpl.this);
                            }

                            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTimeBetweenUpdates, minDistanceChange, GPSLocationProviderImpl.this);
                        }

                    }
                });
    }

    @Override
    public void stop() {
        started = false;
        // One call removes both the GPS and the network registrations, because both use this same
        // listener.
        locationManager.removeUpdates(this);
    }


}
