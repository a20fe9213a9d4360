package com.prisaza.dm.android.location;

/**
 * Builds a provider for LocationProviderFactory.create(key); each call gives a new provider.
 */
public interface LocationProviderBuilder<T extends LocationProvider> {

    T create();
}
