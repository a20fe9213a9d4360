package com.prisaza.dm.android.location;

import android.location.Location;

/**
 * A source of user locations. Subscribed listeners get every fix and status change the provider
 * reports between start and stop.
 */
public interface LocationProvider {

    /**
     * Receives the fixes and status changes of the providers it is subscribed to.
     */
    interface Listener {

        void onLocationChanged(LocationProvider provider, Location location);

        void onStatusChanged(LocationProvider provider);
    }

    void start();

    void stop();

    void subscribe(Listener listener);

    void unsubscribe(Listener listener);
}
