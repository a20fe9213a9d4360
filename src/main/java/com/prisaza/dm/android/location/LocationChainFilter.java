package com.prisaza.dm.android.location;

/**
 * Marks the filter handed to a ChainableLocationProvider and its builders; providers keep it with
 * their chain settings.
 */
public interface LocationChainFilter {
}
