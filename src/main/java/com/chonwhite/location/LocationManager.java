package com.chonwhite.location;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.chonwhite.core.ContextProvider;
import com.chonwhite.core.ModelManager;
import com.chonwhite.core.ModelStatusListener;
import com.chonwhite.util.SingletonFactory;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Gets location fixes from Android's LocationManager, looks up their city with the Geocoder and
 * hands them to the listeners as LocationEvent.OnReceiveLocation. Registering a listener asks for
 * a fix, so any instance, not only the shared one, delivers to its listeners. A fix is the device's
 * position, so one that another instance gets reaches the shared instance's listeners too.
 */
public class LocationManager extends ModelManager<LocationEvent, LocationModel> {

    private static final String TAG = "LocationManager";

    /** How long a fix asked for by registerListener is waited for, in ms. */
    private static final int REGISTER_TIMEOUT = 15000;

    private final Handler handler = new Handler(Looper.getMainLooper());

    /** The request in progress, or null. */
    private FixRequest pendingRequest;

    public static LocationManager getInstance() {
        return SingletonFactory.getInstance(LocationManager.class);
    }

    @Override
    public void registerListener(ModelStatusListener<LocationEvent, LocationModel> listener) {
        super.registerListener(listener);
        requestLocation(REGISTER_TIMEOUT);
    }

    /**
     * Asks for one fix from the best enabled provider, given up after timeoutMillis. While a
     * request is in progress another one is not started.
     */
    public void requestLocation(int timeoutMillis) {
        if (pendingRequest != null) {
            return;
        }
        android.location.LocationManager system = (android.location.LocationManager)
                ContextProvider.getContext().getSystemService(Context.LOCATION_SERVICE);
        String provider = system.getBestProvider(new Criteria(), true);
        if (provider == null) {
            return;
        }
        pendingRequest = new FixRequest(system);
        system.requestSingleUpdate(provider, pendingRequest, Looper.getMainLooper());
        handler.postDelayed(pendingRequest, timeoutMillis);
    }

    /** Great-circle distance in km, with one decimal. */
    public static String distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        double km = 2 * 6371.0 * Math.asin(Math.sqrt(a));
        return String.format(Locale.US, "%.1f", km);
    }

    /** The Geocoder may block on the network, so the city is looked up off the main thread. */
    private void deliver(final Location location) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String cityName = null;
                try {
                    List<Address> addresses = new Geocoder(ContextProvider.getContext(), Locale.CHINA)
                            .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        Address address = addresses.get(0);
                        // Municipalities have no locality; their name is the admin area.
                        cityName = address.getLocality() != null ? address.getLocality() : address.getAdminArea();
                    }
                } catch (IOException e) {
                    Log.w(TAG, "no city for the fix", e);
                }
                LocationModel model = new LocationModel(location.getLatitude(), location.getLongitude(), cityName);
                notifyEvent(LocationEvent.OnReceiveLocation, model);
                if (getInstance() != LocationManager.this) {
                    getInstance().notifyEvent(LocationEvent.OnReceiveLocation, model);
                }
            }
        }).start();
    }

    /** One single-fix request; run() is its timeout. */
    private class FixRequest implements LocationListener, Runnable {

        private final android.location.LocationManager system;

        FixRequest(android.location.LocationManager system) {
            this.system = system;
        }

        @Override
        public void onLocationChanged(Location location) {
            finish();
            deliver(location);
        }

        @Override
        public void run() {
            finish();
        }

        private void finish() {
            system.removeUpdates(this);
            handler.removeCallbacks(this);
            if (pendingRequest == this) {
                pendingRequest = null;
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
