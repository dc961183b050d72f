// Stand-in for Google Play services' com.google.android.gms.location.LocationServices.
// Google Play services is absent here: FusedLocationApi.getLastLocation hands on to Android's
// LocationManager and gives the last known location of the network provider, else of the gps provider.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class LocationServices {
    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        @Override
        public Location getLastLocation(GoogleApiClient client) {
            if (client == null || !client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            if (manager == null) {
                return null;
            }
            // Takes the network fix whenever there is one, even when the gps fix is newer, rather
            // than choosing among sources as the fused provider does.
            Location location = lastKnown(manager, LocationManager.NETWORK_PROVIDER);
            return location != null ? location : lastKnown(manager, LocationManager.GPS_PROVIDER);
        }
    };

    private LocationServices() {
    }

    /** A provider the app may not read (no permission for it) or that is absent gives null. */
    private static Location lastKnown(LocationManager manager, String provider) {
        try {
            return manager.getLastKnownLocation(provider);
        } catch (SecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
