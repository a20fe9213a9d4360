// Stand-in for Google Play services' SettingsClient (com.google.android.gms:play-services-location):
// instead of asking the Play services app, the check reads the device's LocationManager and
// succeeds when its GPS or network provider is enabled.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;

public class SettingsClient {

    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    /**
     * The settings are read when this is called; the returned task is already finished.
     */
    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = locationManager != null
                && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        // The request's priorities, which Play services weighs, are ignored; failure carries no
        // ResolvableApiException.
        return new Task<>(enabled, enabled ? new LocationSettingsResponse() : null);
    }
}
