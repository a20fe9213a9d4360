/*
 * Holds one LocationProvider per ProviderType in a shared singleton. It subscribes a listener to
 * each registered provider whose type is in chosenProviders, which starts out as every type.
 */
package com.prisaza.dm.android.location;

import java.util.EnumSet;
import java.util.HashMap;

public class LocationProviderManager {

    public static final LocationProviderManager Instance = new LocationProviderManager();

    private HashMap<ProviderType, LocationProvider> providerHashMap = new HashMap<>();
    private EnumSet<ProviderType> chosenProviders = EnumSet.allOf(ProviderType.class);

    public void checkPermissions() {

    }

    public void configure(EnumSet<ProviderType> chosenProviders) {
        this.chosenProviders = chosenProviders;
    }

    public LocationProvider getLocationProvider() {
        return providerHashMap.get(ProviderType.OTHER);
    }

    public void setLocationListener(LocationProvider.Listener locationListener) {
        // Only providers already set get the listener. Providers added later, or types enabled
        // later through configure, are not subscribed afterwards.
        for(ProviderType type: chosenProviders) {
            LocationProvider provider = providerHashMap.get(type);
            if(provider == null) {
                continue;
            }
            provider.subscribe(locationListener);
        }

    }

    /**
     * Stored under OTHER, the same slot that getLocationProvider reads.
     */
    public void setLocationProvider(LocationProvider provider) {
        setProvider(ProviderType.OTHER, provider);
    }

    public void setProvider(ProviderType type, LocationProvider provider) {
        providerHashMap.put(type, provider);
    }

}
