package com.branelor.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

/**
 * Requests GPS fixes from LocationManager for the callback, on the main thread. The fine location
 * permission must be held before start().
 */
public class LocationTracker {
    private final LocationManager locationManager;
    private final LocationCallback callback;
    private long interval;
    private boolean singleUpdate;

    public LocationTracker(Context context, LocationCallback callback) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.callback = callback;
    }

    public LocationTracker setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    public LocationTracker setSingleUpdate(boolean singleUpdate) {
        this.singleUpdate = singleUpdate;
        return this;
    }

    public void start() {
        if (singleUpdate) {
            locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, callback, Looper.getMainLooper());
        } else {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, 0, callback, Looper.getMainLooper());
        }
    }

    public void stop() {
        locationManager.removeUpdates(callback);
    }

    /**
     * Gets the fixes; logs each one when logging is asked for.
     */
    public static class LocationCallback implements LocationListener {
        private final boolean logging;

        public LocationCallback(boolean logging) {
            this.logging = logging;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (logging) {
                Log.d("LocationTracker", "Location: " + location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
