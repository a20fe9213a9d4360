/*
 * Subscribes listeners to location providers that LocationProviderFactory builds by key.
 * currentLocationProviders keeps one provider per key, so later subscribers with the same key
 * share that provider.
 */
package com.prisaza.dm.android.location;

import java.util.HashMap;

public class LocationManager {

    private HashMap<String, LocationProvider> currentLocationProviders = new HashMap<>();

    public void subscribe(LocationProvider.Listener listener) {
        try {
            // The default provider is not cached, so each call builds a separate one. Any failure
            // while creating or subscribing is caught and ignored.
            LocationProvider provider = LocationProviderFactory.instance.create(LocationProviderFactory.DEFAULT_PROVIDER);
            provider.subscribe(listener);


        } catch (Exception e) {
        }
    }

    public void subscribe(LocationProvider.Listener listener, ProviderType providerType) {
        // The key is the enum constant's name; for example, GPS becomes "GPS".
        subscribe(listener, providerType.toString());
    }

    public void subscribe(LocationProvider.Listener listener, String name) {

        if (currentLocationProviders.containsKey(name)) {
            LocationProvider provider = currentLocationProviders.get(name);
            if(provider != null) {
                provider.subscribe(listener);
            }
        }else {

            try {
                // The provider is stored only after subscribing succeeds, so a key that fails gets
                // no entry and the next call tries again.
                LocationProvider provider = LocationProviderFactory.instance.create(name);
                provider.subscribe(listener);
                currentLocationProviders.put(name, provider);
            } catch (Exception e) {
            }
        }
    }
}
