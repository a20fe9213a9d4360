// Stand-in for Google Play services' LocationRequest (com.google.android.gms:play-services-location):
// the real client needs the Play services app, which is not on this host. It only carries the
// interval, fastest interval and priority of a location request.
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval;
    private long fastestInterval;
    private int priority;

    public static LocationRequest create() {
        // Fields start at 0, unlike Play services' balanced-power defaults.
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
