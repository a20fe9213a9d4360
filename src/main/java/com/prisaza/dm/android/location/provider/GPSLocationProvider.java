/*
 * Declares the GPS provider as an Android LocationListener with public settings fields. Its
 * Builder collects a Context and settings, and create builds a GPSLocationProviderImpl from them.
 * A Builder can be registered with LocationProviderFactory.setProvider(key, builder) so that
 * LocationManager.subscribe can create providers by that key.
 */
package com.prisaza.dm.android.location.provider;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;

import com.prisaza.dm.android.location.ChainableLocationProvider;
import com.prisaza.dm.android.location.LocationChainFilter;
import com.prisaza.dm.android.location.impl.GPSLocationProviderImpl;

public abstract class GPSLocationProvider extends AbstractLocationProvider implements LocationListener {

    public int minDistanceChange;
    public int minTimeBetweenUpdates;
    public LocationManager locationManager;
    public Context context;

    public static class Builder extends AbstractLocationProviderBuilder<GPSLocationProvider> {

        public int minDistanceChange;
        public int minTimeBetweenUpdates;
        private Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setChainProvider(ChainableLocationProvider provider) {
            this.chainProvider = provider;
            return this;
        }

        public Builder setChainFilter(LocationChainFilter filter) {
            this.chainFilter = filter;
            return this;
        }

        /**
         * In milliseconds; used as the request interval and as the minimum time passed to
         * requestLocationUpdates. If never set, it stays 0.
         */
        public Builder setMinTimeBetweenUpdates(int val) {
            this.minTimeBetweenUpdates = val;

            return this;
        }

        public Builder setMinAccuracy(int val) {
            this.minAccuracy = val;
            return this;
        }

        /**
         * Minimum distance in meters passed to requestLocationUpdates; it defaults to 0.
         */
        public Builder setMinDistanceChange(int val) {
            this.minDistanceChange = val;

            return this;
        }

        @Override
        public GPSLocationProvider create() {

            GPSLocationProviderImpl provider = new GPSLocationProviderImpl();
            provider.context = this.context;
            // Each create builds a new provider that shares the builder's context, which must be
            // non-null here.
            provider.locationManager = (LocationManager) provider.context.getSystemService(Context.LOCATION_SERVICE);
            provider.minDistanceChange = minDistanceChange;
            provider.minTimeBetweenUpdates = minTimeBetweenUpdates;
            provider.setMinAccuracy(minAccuracy);
            provider.setChainFilter(chainFilter);
            provider.chainLocationProvider(chainProvider);
            return provider;
        }
    }

}
