package com.prisaza.dm.android.location;

import android.location.Location;

/**
 * A LocationProvider that can be linked with another provider, with a filter and a minimum
 * accuracy that decide which chained fixes it takes.
 */
public interface ChainableLocationProvider extends LocationProvider {

    /**
     * Links provider to this one.
     *
     * @return The provider the chain continues with.
     */
    ChainableLocationProvider chainLocationProvider(ChainableLocationProvider provider);

    /**
     * Called with a fix reported by a provider linked to this one.
     */
    void chainedLocationUpdate(LocationProvider provider, Location location);

    void setMinAccuracy(int minAccuracy);

    void setChainFilter(LocationChainFilter filter);
}
