package com.prisaza.dm.android.location.impl;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.content.a_2;

import com.google.android.gms.location.LocationRequest;
import com.prisaza.dm.android.location.provider.GPSLocationProvider;

import zp.e_2;
import zp.f_2;
import zp.g_2;

public class GPSLocationProviderImpl extends GPSLocationProvider {

    @Override
    public void onLocationChanged(Location location) {
        logD("onLocationChanged: " + location);

        invokeLocationUpdate(location);

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
        logD("onStatusChanged: " + i);
        invokeLocationStatusChange();
    }

    @Override
    public void onProviderEnabled(String s) {
        invokeLocationStatusChange();
    }

    @Override
    public void onProviderDisabled(String s) {
        invokeLocationStatusChange();
    }

    @Override
    @SuppressLint("MissingPermission")
    public void start() {
        logD("start GPS Location Provider");

        // The fastest interval is half the normal one, e.g. 10000 ms gives 5000 ms; integer
        // division rounds odd values down.
        LocationRequest mLocationRequest = LocationRequest.G1();
        mLocationRequest.V1(minTimeBetweenUpdates);
        mLocationRequest.U1(minTimeBetweenUpdates / 2);
        mLocationRequest.W1(LocationRequest.PRIORITY_HIGH_ACCURACY);

        f_2.a_2 builder = new f_2.a_2()
                .a(mLocationRequest);

        // Request updates only once the location settings check succeeded
        e_2.b(context)
                .d(builder.b())
                .h(new kq.f_2<g_2>() {
                    @Override
                    public void onSuccess(g_2 locationSettingsResponse) {

                        // Either fine or coarse permission is enough; with neither, start does
                        // nothing and no error is raised.
                        if(a_2.a(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || a_2.a(context, Manifest.permission.ACCESS_COARSE_LOCATION)== PackageManager.PERMISSION_GRANTED) {

                            logD("permission check successful, requesten location updates");

                            // Both GPS and network updates go to this listener, so subscribers may
                            // get fixes from either source, which can arrive interleaved.
                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeBetweenUpdates, minDistanceChange, GPSLocationProviderImpl.this);

                            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTimeBetweenUpdates, minDistanceChange, GPSLocationProviderImpl.this);
                        }

                    }
                });
    }

    @Override
    public void stop() {
        // Removes both the GPS and network registrations, since both use this listener.
        locationManager.removeUpdates(this);
    }


}
