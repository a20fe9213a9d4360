/*
 * Holds the chain provider, chain filter and minimum accuracy shared by provider builders. A
 * subclass's create copies them into the provider it builds, as GPSLocationProvider.Builder does.
 */
package com.prisaza.dm.android.location.provider;

import com.prisaza.dm.android.location.ChainableLocationProvider;
import com.prisaza.dm.android.location.LocationChainFilter;
import com.prisaza.dm.android.location.LocationProvider;
import com.prisaza.dm.android.location.LocationProviderBuilder;

public abstract class AbstractLocationProviderBuilder<T extends LocationProvider> implements LocationProviderBuilder<T>{
    public ChainableLocationProvider chainProvider;
    public LocationChainFilter chainFilter;
    public int minAccuracy;


}
