/*
 * Fragment whose view is a new MapView paired with an HDMLocationProvider that feeds it locations.
 * Permission checks are delegated to the provider, the location permission result starts updates,
 * and onStop stops them.
 */
package com.prisaza.dm.android.mapsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.prisaza.dm.android.utils.PermissionHelper;

public class MapFragment extends Fragment {

    public MapView mapView;
    private HDMLocationProvider _locationProvider = null;

    /**
     * Does nothing until onCreateView has created the provider.
     */
    public void checkPermission(Activity activity) {
        if(_locationProvider != null) {
            _locationProvider.checkPermission(activity);
        }

    }

    public HDMLocationProvider getLocationProvider() {
        return _locationProvider;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Every onCreateView builds a fresh MapView and provider, replacing the previous ones.
        this.mapView = new MapView(inflater.getContext());

        // create location provider
        _locationProvider = new HDMLocationProvider(this.mapView);

        return mapView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            // request code used by HDMLocationProvider.checkPermission
            case PermissionHelper.REQUEST_CODE_ACCESS_LOCATION:

                // Start location update
                if(_locationProvider != null) {
                    // grantResults is not inspected; startLocationUpdates checks the permissions
                    // itself, so a denial starts nothing.
                    _locationProvider.startLocationUpdates(getActivity());
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stop location updates
        if(_locationProvider != null) {
            // Nothing in this fragment restarts updates in onStart; they start again only through
            // checkPermission or a new permission result.
            _locationProvider.stopLocationUpdates();
        }
    }
}
