// Stand-in for Google Play services' LocationServices (com.google.android.gms:play-services-location):
// the entry point that hands out the settings client.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }
}
