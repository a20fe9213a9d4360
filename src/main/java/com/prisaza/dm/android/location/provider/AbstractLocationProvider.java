/*
 * Base for location providers. Subscribers are kept in a SparseArray keyed by each listener's
 * hashCode. Subclasses call invokeLocationUpdate and invokeLocationStatusChange to reach every
 * current subscriber, passing this provider as the source. The accuracy and chain-filter setters
 * only store values for subclasses.
 */
package com.prisaza.dm.android.location.provider;

import android.location.Location;
import android.util.Log;
import android.util.SparseArray;

import com.prisaza.dm.android.location.ChainableLocationProvider;
import com.prisaza.dm.android.location.LocationChainFilter;
import com.prisaza.dm.android.location.LocationProvider;

public abstract class AbstractLocationProvider implements ChainableLocationProvider {

    public LocationChainFilter chainFilter;
    public LocationProvider chainedLocationProvider;
    public int minAccuracy;

    public SparseArray<Listener> listenerList = new SparseArray<>();

    @Override
    public ChainableLocationProvider chainLocationProvider(ChainableLocationProvider provider) {
        return this;
    }

    @Override
    public void chainedLocationUpdate(LocationProvider provider, Location location) {

    }


    @Override
    public void setMinAccuracy(int minAccuracy) {
        this.minAccuracy = minAccuracy;
    }

    @Override
    public void setChainFilter(LocationChainFilter filter) {
        this.chainFilter = filter;
    }

    @Override
    public void subscribe(Listener listener) {

        // Keyed by hashCode, so subscribing the same listener twice keeps one entry. A different
        // listener with an equal hash code replaces the earlier one.
        listenerList.append(listener.hashCode(), listener);
    }

    @Override
    public void unsubscribe(Listener listener) {
        // Removes whichever listener holds this hash code, even if it is another object with the
        // same hash.
        listenerList.remove(listener.hashCode());
    }


    public void invokeLocationUpdate(Location location) {
        // Iterates a snapshot, so a listener that subscribes or unsubscribes during the callback
        // shifts no index and every listener subscribed before the update gets it.
        SparseArray<Listener> listeners = listenerList.clone();
        for(int i = 0; i < listeners.size(); i++) {

            Listener listener = listeners.get(listeners.keyAt(i));
            if(listener != null) {
                listener.onLocationChanged(this, location);
            }
        }
    }

    /**
     * Iterates a snapshot in the same way as invokeLocationUpdate; listeners receive only the
     * provider.
     */
    public void invokeLocationStatusChange() {
        SparseArray<Listener> listeners = listenerList.clone();
        for(int i= 0; i < listeners.size(); i++) {

            Listener listener = listeners.get(listeners.keyAt(i));
            if(listener != null){
                listener.onStatusChanged(this);
            }
        }
    }

    public void logD(String message) {
        // The tag is the runtime class name with a prefix, for example
        // sdk::GPSLocationProviderImpl.
        Log.d("sdk::" + getClass().getSimpleName(), message);
    }

}
