// Stand-in for the Naver Map SDK's FusedLocationSource: hands on to Android's LocationManager (every enabled
// provider); without the location permission it asks the fragment for it with the given request code.
package com.naver.maps.map.util;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.naver.maps.map.LocationSource;

public class FusedLocationSource implements LocationSource, LocationListener {
    private static final long INTERVAL_MS = 1000;

    private final Fragment fragment;
    private final int permissionRequestCode;
    private LocationManager locationManager;
    private OnLocationChangedListener listener;

    public FusedLocationSource(Fragment fragment, int permissionRequestCode) {
        this.fragment = fragment;
        this.permissionRequestCode = permissionRequestCode;
    }

    @Override
    public void activate(OnLocationChangedListener listener) {
        deactivate();
        this.listener = listener;
        locationManager = (LocationManager) fragment.requireContext().getSystemService(Context.LOCATION_SERVICE);
        try {
            for (String provider : locationManager.getProviders(true)) {
                locationManager.requestLocationUpdates(provider, INTERVAL_MS, 0f, this, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            fragment.requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, permissionRequestCode);
        }
    }

    @Override
    public void deactivate() {
        listener = null;
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (listener != null) {
            listener.onLocationChanged(location);
        }
    }
}
